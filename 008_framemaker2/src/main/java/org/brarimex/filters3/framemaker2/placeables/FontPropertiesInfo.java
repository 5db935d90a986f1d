/*
 * Holds font settings as strings, one per property, either copied from a Font or filled in one by
 * one through setters; null marks a property as unset. equals and hashCode cover the same 23
 * fields, so instances with the same values compare equal and hash alike, which lets them serve as
 * map keys or be compared for changes. isEmpty reports whether nothing is set, and toString lists
 * only the properties that are set.
 */
package org.brarimex.filters3.framemaker2.placeables;

import java.util.Objects;

import org.brarimex.filters3.framemaker2.elements.Font;

public class FontPropertiesInfo {

    /**
     * Each property is a nullable String stored exactly as received, with no parsing or range
     * checks, so values are compared as text: "10" and "10.0" count as different sizes.
     */
    private String _tag;
    private String _family;
    private String _var;
    private String _postScriptName;
    private String _platformName;
    private String _language;
    private String _encoding;
    private String _size;
    private String _color;
    private String _separation;
    private String _stretch;
    private String _backgroundColor;
    private String _overline;
    private String _changeBar;
    private String _outline;
    private String _shadow;
    private String _pairKern;
    private String _case;
    private String _dX;
    private String _dY;
    private String _dW;
    private String _tsume;
    private String _locked;

    /**
     * Leaves every field null, so a fresh instance reports isEmpty true until some setter stores a
     * non-null value.
     */
    public FontPropertiesInfo() {
    }

    /**
     * Copies each Font getter into the matching setter. A null font throws NullPointerException at
     * the first call, and properties that are null on the Font stay unset here.
     */
    public FontPropertiesInfo(Font font) {
        setTag(font.getTag());
        setFamily(font.getFamily());
        setVar(font.getVar());
        setPostScriptName(font.getPostScriptName());
        setPlatformName(font.getPlatformName());
        setLanguage(font.getLanguage());
        setEncoding(font.getEncoding());
        setSize(font.getSize());
        setColor(font.getColor());
        setSeparation(font.getSeparation());
        setStretch(font.getStretch());
        setBackgroundColor(font.getBackgroundColor());
        setOverline(font.getOverline());
        setChangeBar(font.getChangeBar());
        setOutline(font.getOutline());
        setShadow(font.getShadow());
        setPairKern(font.getPairKern());
        setCase(font.getCase());
        setdX(font.getDX());
        setdY(font.getDY());
        setdW(font.getDW());
        setTsume(font.getTsume());
        setLocked(font.getLocked());
    }

    /**
     * Accepts any FontPropertiesInfo, subclasses included, and reads the other side through its
     * getters.
     */
    @Override
    public boolean equals(Object obj) {
        // The null and type checks run before the identity shortcut; this order does not change
        // any result.
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof FontPropertiesInfo)) {
            return false;
        }
        // The same instance is equal to itself without comparing any fields.
        if (obj == this) {
            return true;
        }

        FontPropertiesInfo fontPropertiesInfo = (FontPropertiesInfo) obj;
        // Compares field by field and stops at the first difference. Objects.equals treats two
        // nulls as equal but null and "" as different, so an unset property matches only another
        // unset one.
        return Objects.equals(_tag, fontPropertiesInfo.getTag())
                && Objects.equals(_family, fontPropertiesInfo.getFamily())
                && Objects.equals(_var, fontPropertiesInfo.getVar())
                && Objects.equals(_postScriptName, fontPropertiesInfo.getPostScriptName())
                && Objects.equals(_platformName, fontPropertiesInfo.getPlatformName())
                && Objects.equals(_language, fontPropertiesInfo.getLanguage())
                && Objects.equals(_encoding, fontPropertiesInfo.getEncoding())
                && Objects.equals(_size, fontPropertiesInfo.getSize())
                && Objects.equals(_color, fontPropertiesInfo.getColor())
                && Objects.equals(_separation, fontPropertiesInfo.getSeparation())
                && Objects.equals(_stretch, fontPropertiesInfo.getStretch())
                && Objects.equals(_backgroundColor, fontPropertiesInfo.getBackgroundColor())
                && Objects.equals(_overline, fontPropertiesInfo.getOverline())
                && Objects.equals(_changeBar, fontPropertiesInfo.getChangeBar())
                && Objects.equals(_outline, fontPropertiesInfo.getOutline())
                && Objects.equals(_shadow, fontPropertiesInfo.getShadow())
                && Objects.equals(_pairKern, fontPropertiesInfo.getPairKern())
                && Objects.equals(_case, fontPropertiesInfo.getCase())
                && Objects.equals(_dX, fontPropertiesInfo.getdX())
                && Objects.equals(_dY, fontPropertiesInfo.getdY())
                && Objects.equals(_dW, fontPropertiesInfo.getdW())
                && Objects.equals(_tsume, fontPropertiesInfo.getTsume())
                && Objects.equals(_locked, fontPropertiesInfo.getLocked());
    }

    /**
     * Plain accessors: each returns the stored reference, or null when the property is unset.
     */
    public String getBackgroundColor() {
        return _backgroundColor;
    }

    public String getCase() {
        return _case;
    }

    public String getChangeBar() {
        return _changeBar;
    }

    public String getColor() {
        return _color;
    }

    public String getdW() {
        return _dW;
    }

    public String getdX() {
        return _dX;
    }

    public String getdY() {
        return _dY;
    }

    public String getEncoding() {
        return _encoding;
    }

    public String getFamily() {
        return _family;
    }

    public String getLanguage() {
        return _language;
    }

    public String getLocked() {
        return _locked;
    }

    public String getOutline() {
        return _outline;
    }

    public String getOverline() {
        return _overline;
    }

    public String getPairKern() {
        return _pairKern;
    }

    public String getPlatformName() {
        return _platformName;
    }

    public String getPostScriptName() {
        return _postScriptName;
    }

    public String getSeparation() {
        return _separation;
    }

    public String getShadow() {
        return _shadow;
    }

    public String getSize() {
        return _size;
    }

    public String getStretch() {
        return _stretch;
    }

    public String getTag() {
        return _tag;
    }

    public String getTsume() {
        return _tsume;
    }

    public String getVar() {
        return _var;
    }

    /**
     * Mixes the same fields in the same order as equals, so equal instances hash alike;
     * Objects.hashCode gives 0 for null.
     */
    @Override
    public int hashCode() {
        // Each step multiplies the running value by 7 and adds the next field's hash, and int
        // overflow wraps around as Java defines. With _tag null, the first step gives 7 * 5 + 0 =
        // 35.
        int hash = 5;
        hash = 7 * hash + Objects.hashCode(_tag);
        hash = 7 * hash + Objects.hashCode(_family);
        hash = 7 * hash + Objects.hashCode(_var);
        hash = 7 * hash + Objects.hashCode(_postScriptName);
        hash = 7 * hash + Objects.hashCode(_platformName);
        hash = 7 * hash + Objects.hashCode(_language);
        hash = 7 * hash + Objects.hashCode(_encoding);
        hash = 7 * hash + Objects.hashCode(_size);
        hash = 7 * hash + Objects.hashCode(_color);
        hash = 7 * hash + Objects.hashCode(_separation);
        hash = 7 * hash + Objects.hashCode(_stretch);
        hash = 7 * hash + Objects.hashCode(_backgroundColor);
        hash = 7 * hash + Objects.hashCode(_overline);
        hash = 7 * hash + Objects.hashCode(_changeBar);
        hash = 7 * hash + Objects.hashCode(_outline);
        hash = 7 * hash + Objects.hashCode(_shadow);
        hash = 7 * hash + Objects.hashCode(_pairKern);
        hash = 7 * hash + Objects.hashCode(_case);
        hash = 7 * hash + Objects.hashCode(_dX);
        hash = 7 * hash + Objects.hashCode(_dY);
        hash = 7 * hash + Objects.hashCode(_dW);
        hash = 7 * hash + Objects.hashCode(_tsume);
        // The result depends on mutable fields, so changing a property through a setter while the
        // instance sits in a HashMap or HashSet leaves it filed under its old hash.
        hash = 7 * hash + Objects.hashCode(_locked);
        return hash;
    }

    /**
     * True only when all 23 properties are null. An empty string counts as set, so setSize("")
     * makes this false.
     */
    public boolean isEmpty() {
        return Objects.isNull(_tag) && Objects.isNull(_family) && Objects.isNull(_var) && Objects.isNull(_postScriptName)
                && Objects.isNull(_platformName) && Objects.isNull(_language) && Objects.isNull(_encoding)
                && Objects.isNull(_size) && Objects.isNull(_color) && Objects.isNull(_separation)
                && Objects.isNull(_stretch) && Objects.isNull(_backgroundColor) && Objects.isNull(_overline)
                && Objects.isNull(_changeBar) && Objects.isNull(_outline) && Objects.isNull(_shadow)
                && Objects.isNull(_pairKern) && Objects.isNull(_case) && Objects.isNull(_dX) && Objects.isNull(_dY)
                && Objects.isNull(_dW) && Objects.isNull(_tsume) && Objects.isNull(_locked);
    }

    /**
     * Setters store the value as given, with no checks and null allowed; setting null returns a
     * property to unset.
     */
    public void setBackgroundColor(String backgroundColor) {
        this._backgroundColor = backgroundColor;
    }

    public void setCase(String _case) {
        this._case = _case;
    }

    public void setChangeBar(String changeBar) {
        this._changeBar = changeBar;
    }

    public void setColor(String color) {
        this._color = color;
    }

    public void setdW(String dW) {
        this._dW = dW;
    }

    public void setdX(String dX) {
        this._dX = dX;
    }

    public void setdY(String dY) {
        this._dY = dY;
    }

    public void setEncoding(String encoding) {
        this._encoding = encoding;
    }

    public void setFamily(String family) {
        this._family = family;
    }

    public void setLanguage(String language) {
        this._language = language;
    }

    public void setLocked(String locked) {
        this._locked = locked;
    }

    public void setOutline(String outline) {
        this._outline = outline;
    }

    public void setOverline(String overline) {
        this._overline = overline;
    }

    public void setPairKern(String pairKern) {
        this._pairKern = pairKern;
    }

    public void setPlatformName(String platformName) {
        this._platformName = platformName;
    }

    public void setPostScriptName(String postScriptName) {
        this._postScriptName = postScriptName;
    }

    public void setSeparation(String separation) {
        this._separation = separation;
    }

    public void setShadow(String shadow) {
        this._shadow = shadow;
    }

    public void setSize(String size) {
        this._size = size;
    }

    public void setStretch(String stretch) {
        this._stretch = stretch;
    }

    public void setTag(String tag) {
        this._tag = tag;
    }

    public void setTsume(String tsume) {
        this._tsume = tsume;
    }

    public void setVar(String var) {
        this._var = var;
    }

    @Override
    public String toString() {
        // Appends name=value for each non-null property in declaration order, each followed by ",
        // " except _locked.
        StringBuilder fontPropertiesInfoBuilder = new StringBuilder();
        fontPropertiesInfoBuilder.append("FontPropertiesInfo [");
        if (_tag != null) {
            fontPropertiesInfoBuilder.append("_tag=").append(_tag).append(", ");
        }
        if (_family != null) {
            fontPropertiesInfoBuilder.append("_family=").append(_family).append(", ");
        }
        if (_var != null) {
            fontPropertiesInfoBuilder.append("_var=").append(_var).append(", ");
        }
        if (_postScriptName != null) {
            fontPropertiesInfoBuilder.append("_postScriptName=").append(_postScriptName).append(", ");
        }
        if (_platformName != null) {
            fontPropertiesInfoBuilder.append("_platformName=").append(_platformName).append(", ");
        }
        if (_language != null) {
            fontPropertiesInfoBuilder.append("_language=").append(_language).append(", ");
        }
        if (_encoding != null) {
            fontPropertiesInfoBuilder.append("_encoding=").append(_encoding).append(", ");
        }
        if (_size != null) {
            fontPropertiesInfoBuilder.append("_size=").append(_size).append(", ");
        }
        if (_color != null) {
            fontPropertiesInfoBuilder.append("_color=").append(_color).append(", ");
        }
        if (_separation != null) {
            fontPropertiesInfoBuilder.append("_separation=").append(_separation).append(", ");
        }
        if (_stretch != null) {
            fontPropertiesInfoBuilder.append("_stretch=").append(_stretch).append(", ");
        }
        if (_backgroundColor != null) {
            fontPropertiesInfoBuilder.append("_backgroundColor=").append(_backgroundColor).append(", ");
        }
        if (_overline != null) {
            fontPropertiesInfoBuilder.append("_overline=").append(_overline).append(", ");
        }
        if (_changeBar != null) {
            fontPropertiesInfoBuilder.append("_changeBar=").append(_changeBar).append(", ");
        }
        if (_outline != null) {
            fontPropertiesInfoBuilder.append("_outline=").append(_outline).append(", ");
        }
        if (_shadow != null) {
            fontPropertiesInfoBuilder.append("_shadow=").append(_shadow).append(", ");
        }
        if (_pairKern != null) {
            fontPropertiesInfoBuilder.append("_pairKern=").append(_pairKern).append(", ");
        }
        if (_case != null) {
            fontPropertiesInfoBuilder.append("_case=").append(_case).append(", ");
        }
        if (_dX != null) {
            fontPropertiesInfoBuilder.append("_dX=").append(_dX).append(", ");
        }
        if (_dY != null) {
            fontPropertiesInfoBuilder.append("_dY=").append(_dY).append(", ");
        }
        if (_dW != null) {
            fontPropertiesInfoBuilder.append("_dW=").append(_dW).append(", ");
        }
        if (_tsume != null) {
            fontPropertiesInfoBuilder.append("_tsume=").append(_tsume).append(", ");
        }
        // Example: if only _tag "Body" and _size "10" are set, the result is FontPropertiesInfo
        // [_tag=Body, _size=10, ]. If only _locked "Yes" is set, it is FontPropertiesInfo
        // [_locked=Yes]. With nothing set, it is FontPropertiesInfo [].
        if (_locked != null) {
            fontPropertiesInfoBuilder.append("_locked=").append(_locked);
        }
        fontPropertiesInfoBuilder.append("]");
        return fontPropertiesInfoBuilder.toString();
    }
}
