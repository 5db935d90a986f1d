package org.brarimex.filters3.framemaker2.elements;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.extraction.ExtractionSupport;

/**
 * Font settings held as raw MIF value strings. The style tests compare those strings exactly,
 * including the backquote and quote delimiters MIF puts around string values.
 */
public class Font implements MifObject {

    /**
     * The entries carry the MIF string delimiters, so a weight stored without them, such as plain
     * Bold, does not count as bold.
     */
    private static final Set<String> BOLD_VALUES_SET = new HashSet<String>(Arrays.asList("`Bold'", "`SemiBold'",
            "`Bolded'", "`Heavy'", "`DemiBold'"));

    private static final Set<String> ITALIC_VALUES_SET = new HashSet<String>(Arrays.asList("`Italic'", "`Oblique'",
            "`Obliqued'"));

    private String _tag;
    private String _family;
    private String _angle;
    private String _weight;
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
    private String _underlining;
    private String _overline;
    private String _strike;
    private String _changeBar;
    private String _position;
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
     * Creates and returns copy of this object.
     * 
     * @return A copy of this object.
     */
    public Font createCopy() {
        final Font font = new Font();

        font.setTag(_tag);
        font.setFamily(_family);
        font.setAngle(_angle);
        font.setWeight(_weight);
        font.setVar(_var);
        font.setPostScriptName(_postScriptName);
        font.setPlatformName(_platformName);
        font.setLanguage(_language);
        font.setEncoding(_encoding);
        font.setSize(_size);
        font.setColor(_color);
        font.setSeparation(_separation);
        font.setStretch(_stretch);
        font.setBackgroundColor(_backgroundColor);
        font.setUnderlining(_underlining);
        font.setOverline(_overline);
        font.setStrike(_strike);
        font.setChangeBar(_changeBar);
        font.setPosition(_position);
        font.setOutline(_outline);
        font.setShadow(_shadow);
        font.setPairKern(_pairKern);
        font.setCase(_case);
        font.setDX(_dX);
        font.setDY(_dY);
        font.setDW(_dW);
        font.setTsume(_tsume);
        font.setLocked(_locked);

        return font;
    }

    /**
     * @return the angle
     */
    public String getAngle() {
        return _angle;
    }

    /**
     * @return the backgroundColor
     */
    public String getBackgroundColor() {
        return _backgroundColor;
    }

    /**
     * @return the case
     */
    public String getCase() {
        return _case;
    }

    /**
     * @return the changeBar
     */
    public String getChangeBar() {
        return _changeBar;
    }

    /**
     * @return the color
     */
    public String getColor() {
        return _color;
    }

    /**
     * @return the dW
     */
    public String getDW() {
        return _dW;
    }

    /**
     * @return the dX
     */
    public String getDX() {
        return _dX;
    }

    /**
     * @return the dY
     */
    public String getDY() {
        return _dY;
    }

    /**
     * @return the encoding
     */
    public String getEncoding() {
        return _encoding;
    }

    /**
     * @return the family
     */
    public String getFamily() {
        return _family;
    }

    /**
     * @return the language
     */
    public String getLanguage() {
        return _language;
    }

    /**
     * @return the locked
     */
    public String getLocked() {
        return _locked;
    }

    public MifObjectType getObjectType() {
        return MifObjectType.FONT;
    }

    /**
     * @return the outline
     */
    public String getOutline() {
        return _outline;
    }

    /**
     * @return the overline
     */
    public String getOverline() {
        return _overline;
    }

    /**
     * @return the pairKern
     */
    public String getPairKern() {
        return _pairKern;
    }

    /**
     * @return the platformName
     */
    public String getPlatformName() {
        return _platformName;
    }

    /**
     * @return the position
     */
    public String getPosition() {
        return _position;
    }

    /**
     * @return the postScriptName
     */
    public String getPostScriptName() {
        return _postScriptName;
    }

    /**
     * @return the separation
     */
    public String getSeparation() {
        return _separation;
    }

    /**
     * @return the shadow
     */
    public String getShadow() {
        return _shadow;
    }

    /**
     * @return the size
     */
    public String getSize() {
        return _size;
    }

    /**
     * @return the stretch
     */
    public String getStretch() {
        return _stretch;
    }

    /**
     * @return the strike
     */
    public String getStrike() {
        return _strike;
    }

    /**
     * Only non-blank fields are written. Note that separation is emitted before color, which is
     * not the order the fields are declared in.
     */
    public String getStringRepresentation() {
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<Font \n");
        final String tag = getTag();
        if (StringUtils.isNotBlank(tag)) {
            stringBuilder.append("<FTag " + tag + ">\n");
        }
        final String family = getFamily();
        if (StringUtils.isNotBlank(family)) {
            stringBuilder.append("<FFamily " + family + ">\n");
        }
        final String angle = getAngle();
        if (StringUtils.isNotBlank(angle)) {
            stringBuilder.append("<FAngle " + angle + ">\n");
        }
        final String weight = getWeight();
        if (StringUtils.isNotBlank(weight)) {
            stringBuilder.append("<FWeight " + weight + ">\n");
        }
        final String var = getVar();
        if (StringUtils.isNotBlank(var)) {
            stringBuilder.append("<FVar " + var + ">\n");
        }
        final String postScriptName = getPostScriptName();
        if (StringUtils.isNotBlank(postScriptName)) {
            stringBuilder.append("<FPostScriptName " + postScriptName + ">\n");
        }
        final String platformName = getPlatformName();
        if (StringUtils.isNotBlank(platformName)) {
            stringBuilder.append("<FPlatformName " + platformName + ">\n");
        }
        final String language = getLanguage();
        if (StringUtils.isNotBlank(language)) {
            stringBuilder.append("<FLanguage " + language + ">\n");
        }
        final String encoding = getEncoding();
        if (StringUtils.isNotBlank(encoding)) {
            stringBuilder.append("<FEncoding " + encoding + ">\n");
        }
        final String size = getSize();
        if (StringUtils.isNotBlank(size)) {
            stringBuilder.append("<FSize " + size + ">\n");
        }
        final String separation = getSeparation();
        if (StringUtils.isNotBlank(separation)) {
            stringBuilder.append("<FSeparation " + separation + ">\n");
        }
        final String color = getColor();
        if (StringUtils.isNotBlank(color)) {
            stringBuilder.append("<FColor " + color + ">\n");
        }
        final String stretch = getStretch();
        if (StringUtils.isNotBlank(stretch)) {
            stringBuilder.append("<FStretch " + stretch + ">\n");
        }
        final String backgroundColor = getBackgroundColor();
        if (StringUtils.isNotBlank(backgroundColor)) {
            stringBuilder.append("<FBackgroundColor " + backgroundColor + ">\n");
        }
        final String underlining = getUnderlining();
        if (StringUtils.isNotBlank(underlining)) {
            stringBuilder.append("<FUnderlining " + underlining + ">\n");
        }
        final String overline = getOverline();
        if (StringUtils.isNotBlank(overline)) {
            stringBuilder.append("<FOverline " + overline + ">\n");
        }
        final String strike = getStrike();
        if (StringUtils.isNotBlank(strike)) {
            stringBuilder.append("<FStrike " + strike + ">\n");
        }
        final String changeBar = getChangeBar();
        if (StringUtils.isNotBlank(changeBar)) {
            stringBuilder.append("<FChangeBar " + changeBar + ">\n");
        }
        final String position = getPosition();
        if (StringUtils.isNotBlank(position)) {
            stringBuilder.append("<FPosition " + position + ">\n");
        }
        final String outline = getOutline();
        if (StringUtils.isNotBlank(outline)) {
            stringBuilder.append("<FOutline " + outline + ">\n");
        }
        final String shadow = getShadow();
        if (StringUtils.isNotBlank(shadow)) {
            stringBuilder.append("<FShadow " + shadow + ">\n");
        }
        final String pairKern = getPairKern();
        if (StringUtils.isNotBlank(pairKern)) {
            stringBuilder.append("<FPairKern " + pairKern + ">\n");
        }
        final String fCase = getCase();
        if (StringUtils.isNotBlank(fCase)) {
            stringBuilder.append("<FCase " + fCase + ">\n");
        }
        final String dx = getDX();
        if (StringUtils.isNotBlank(dx)) {
            stringBuilder.append("<FDX " + dx + ">\n");
        }
        final String dy = getDY();
        if (StringUtils.isNotBlank(dy)) {
            stringBuilder.append("<FDY " + dy + ">\n");
        }
        final String dw = getDW();
        if (StringUtils.isNotBlank(dw)) {
            stringBuilder.append("<FDW " + dw + ">\n");
        }
        final String tsume = getTsume();
        if (StringUtils.isNotBlank(tsume)) {
            stringBuilder.append("<FTsume " + tsume + ">\n");
        }
        final String locked = getLocked();
        if (StringUtils.isNotBlank(locked)) {
            stringBuilder.append("<FLocked " + locked + ">\n");
        }
        stringBuilder.append(">");
        return stringBuilder.toString();
    }

    /**
     * @return the tag
     */
    public String getTag() {
        return _tag;
    }

    /**
     * @return the tsume
     */
    public String getTsume() {
        return _tsume;
    }

    /**
     * @return the underlining
     */
    public String getUnderlining() {
        return _underlining;
    }

    /**
     * @return the var
     */
    public String getVar() {
        return _var;
    }

    /**
     * @return the weight
     */
    public String getWeight() {
        return _weight;
    }

    /**
     * @return True when Font holds some style that makes text bold (i.e. it's weight is "Bold" etc.)
     */
    public boolean isBold() {
        // Exact, case-sensitive match against the set. A null weight simply gives false.
        return BOLD_VALUES_SET.contains(getWeight());
    }

    /**
     * True only when every field is null. A field set to an empty string already makes the font
     * non-empty, even though getStringRepresentation would not print that field.
     */
    public boolean isEmpty() {
        return Objects.isNull(_tag) && Objects.isNull(_family) && Objects.isNull(_var) && Objects.isNull(_postScriptName)
                && Objects.isNull(_platformName) && Objects.isNull(_language) && Objects.isNull(_encoding)
                && Objects.isNull(_size) && Objects.isNull(_color) && Objects.isNull(_separation)
                && Objects.isNull(_stretch) && Objects.isNull(_backgroundColor) && Objects.isNull(_overline)
                && Objects.isNull(_changeBar) && Objects.isNull(_outline) && Objects.isNull(_shadow)
                && Objects.isNull(_pairKern) && Objects.isNull(_case) && Objects.isNull(_dX) && Objects.isNull(_dY)
                && Objects.isNull(_dW) && Objects.isNull(_tsume) && Objects.isNull(_locked) && Objects.isNull(_angle)
                && Objects.isNull(_weight) && Objects.isNull(_underlining) && Objects.isNull(_strike)
                && Objects.isNull(_position);
    }

    public boolean isExtractable(final ExtractionSupport extractionSupport) {
        return false;
    }

    /**
     * @return True when Font holds some style that makes text italic (i.e. it's angle is "Italic" etc.)
     */
    public boolean isItalic() {
        // Exact match against the delimited angle values. A null angle gives false.
        return ITALIC_VALUES_SET.contains(getAngle());
    }

    /**
     * Returns "true" if the element should appear in strikethrough mode.
     * 
     * @return "true", if there is strikethrough information, "false" otherwise.
     */
    public boolean isStrike() {
        final String strike = getStrike();

        // Case-sensitive comparison, so only the exact value Yes turns strikethrough on.
        return (strike != null) ? strike.equals("Yes") : false;
    }

    /**
     * Returns "true" if the element should appear with vertical offset for subscript.
     * 
     * @return "true", if there is subscript information, "false" otherwise.
     */
    public boolean isSubscript() {
        final String position = getPosition();

        return (position != null) ? position.equals("FSubscript") : false;
    }

    /**
     * Returns "true" if the element should appear with vertical offset for superscript.
     * 
     * @return "true", if there is superscript information, "false" otherwise.
     */
    public boolean isSuperscript() {
        final String position = getPosition();

        return (position != null) ? position.equals("FSuperscript") : false;
    }

    /**
     * Returns "true" if the element should appear underlined.
     * 
     * @return "true", if there is some underline information, "false" otherwise.
     */
    public boolean isUnderlined() {
        final String underlining = getUnderlining();

        // A missing underline setting means not underlined. Any value other than FNoUnderlining
        // counts as underlined.
        return (underlining != null) ? !underlining.equals("FNoUnderlining") : false;
    }

    /**
     * Fills style information missing in this object from the specified {@link Font} object.
     * 
     * @param font font to take the missing styles from
     */
    public void mergeStyles(final Font font) {
        if (font != null) {
            if (null == getWeight()) {
                setWeight(font.getWeight());
            }
            if (null == getAngle()) {
                setAngle(font.getAngle());
            }
            if (null == getUnderlining()) {
                setUnderlining(font.getUnderlining());
            }
            if (null == getStrike()) {
                setStrike(font.getStrike());
            }
            if (null == getPosition()) {
                setPosition(font.getPosition());
            }
        }
    }

    /**
     * @param angle the angle to set
     */
    public void setAngle(final String angle) {
        this._angle = angle;
    }

    /**
     * @param backgroundColor the backgroundColor to set
     */
    public void setBackgroundColor(final String backgroundColor) {
        this._backgroundColor = backgroundColor;
    }

    /**
     * @param fCase the fCase to set
     */
    public void setCase(final String fCase) {
        this._case = fCase;
    }

    /**
     * @param changeBar the changeBar to set
     */
    public void setChangeBar(final String changeBar) {
        this._changeBar = changeBar;
    }

    /**
     * @param color the color to set
     */
    public void setColor(final String color) {
        this._color = color;
    }

    /**
     * @param dW the dW to set
     */
    public void setDW(final String dW) {
        this._dW = dW;
    }

    /**
     * @param dX the dX to set
     */
    public void setDX(final String dX) {
        this._dX = dX;
    }

    /**
     * @param dY the dY to set
     */
    public void setDY(final String dY) {
        this._dY = dY;
    }

    /**
     * @param encoding the encoding to set
     */
    public void setEncoding(final String encoding) {
        this._encoding = encoding;
    }

    /**
     * @param family the family to set
     */
    public void setFamily(final String family) {
        this._family = family;
    }

    /**
     * @param language the language to set
     */
    public void setLanguage(final String language) {
        this._language = language;
    }

    /**
     * @param locked the locked to set
     */
    public void setLocked(final String locked) {
        this._locked = locked;
    }

    /**
     * @param outline the outline to set
     */
    public void setOutline(final String outline) {
        this._outline = outline;
    }

    /**
     * @param overline the overline to set
     */
    public void setOverline(final String overline) {
        this._overline = overline;
    }

    /**
     * @param pairKern the pairKern to set
     */
    public void setPairKern(final String pairKern) {
        this._pairKern = pairKern;
    }

    /**
     * @param platformName the platformName to set
     */
    public void setPlatformName(final String platformName) {
        this._platformName = platformName;
    }

    /**
     * @param position the position to set
     */
    public void setPosition(final String position) {
        this._position = position;
    }

    /**
     * @param postScriptName the postScriptName to set
     */
    public void setPostScriptName(final String postScriptName) {
        this._postScriptName = postScriptName;
    }

    /**
     * @param separation the separation to set
     */
    public void setSeparation(final String separation) {
        this._separation = separation;
    }

    /**
     * @param shadow the shadow to set
     */
    public void setShadow(final String shadow) {
        this._shadow = shadow;
    }

    /**
     * @param size the size to set
     */
    public void setSize(final String size) {
        this._size = size;
    }

    /**
     * @param stretch the stretch to set
     */
    public void setStretch(final String stretch) {
        this._stretch = stretch;
    }

    /**
     * @param strike the strike to set
     */
    public void setStrike(final String strike) {
        this._strike = strike;
    }

    /**
     * @param tag the tag to set
     */
    public void setTag(final String tag) {
        this._tag = tag;
    }

    /**
     * @param tsume the tsume to set
     */
    public void setTsume(final String tsume) {
        this._tsume = tsume;
    }

    /**
     * @param underlining the underlining to set
     */
    public void setUnderlining(final String underlining) {
        this._underlining = underlining;
    }

    /**
     * @param var the var to set
     */
    public void setVar(final String var) {
        this._var = var;
    }

    /**
     * @param weight the weight to set
     */
    public void setWeight(final String weight) {
        this._weight = weight;
    }

    /**
     * Debug output that lists only the tag, weight, angle and family. It is not a MIF
     * serialization.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();

        builder.append("Font [");
        builder.append('\n');

        if (_tag != null) {
            builder.append("\t<FTag ").append(_tag).append(">").append('\n');
        }

        if (_weight != null) {
            builder.append("\t<FWeight ").append(_weight).append(">").append('\n');
        }

        if (_angle != null) {
            builder.append("\t<FAngle ").append(_angle).append(">").append('\n');
        }

        if (_family != null) {
            builder.append("\t<FFamily ").append(_family).append(">").append('\n');
        }

        builder.append("]");

        return builder.toString();
    }
}
