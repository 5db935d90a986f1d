/*
 * Mutable holder for one style's font effects: boolean flags for case, weight, slant, strike,
 * relief and visibility, plus a short escapement, an int underline type and an Excel marker. Each
 * field has a plain getter and setter with no checks and no links between fields. The copy
 * constructor gives a snapshot that later setters on either object do not affect.
 */
package org.brarimex.filters3.msoffice.common;

public class StyleFontInfo {
    public static final int NO_SUPERSCRIPT = 0;
    public static final int NO_UNDERLINE = 0;

    private boolean _allCaps = false;
    private boolean _bold = false;
    private boolean _doubleStrikeThrough = false;
    private boolean _emboss = false;
    private boolean _engrave = false;
    /**
     * Starts at 0, the same value as PresentationEscapementPlaceableType.NO_ESCAPEMENT, and is
     * kept apart from the _subscript and _superscript flags.
     */
    private short _escapement = 0;
    private boolean _hidden = false;
    /**
     * Whether underline is on is stored apart from _underlineType; setting one never changes the
     * other, so callers must set both to keep them consistent.
     */
    private boolean _isUnderline = false;
    private boolean _italic = false;
    private boolean _outline = false;
    private boolean _shadow = false;
    private boolean _smallCaps = false;
    private boolean _strikeThrough = false;
    /**
     * Subscript and superscript are independent flags, so both can be true at once; no setter
     * clears the other.
     */
    private boolean _subscript = false;
    private boolean _superscript = false;
    private int _underlineType = NO_UNDERLINE;
    /**
     * Set only through setExcel; in this class it is read only by its getter and the copy
     * constructor.
     */
    private boolean _isExcel = false;

    public StyleFontInfo() {
        super();
    }

    /**
     * Copies all seventeen fields through the getters; a field added to the class must also be
     * copied here, or copies keep its default. All fields are primitives, so the copy shares
     * nothing with the source, and a null argument throws NullPointerException.
     */
    public StyleFontInfo(StyleFontInfo styleFontInfo) {
        super();
        this._italic = styleFontInfo.isItalic();
        this._bold = styleFontInfo.isBold();
        this._hidden = styleFontInfo.isHidden();
        this._subscript = styleFontInfo.isSubscript();
        this._superscript = styleFontInfo.isSuperscript();
        this._underlineType = styleFontInfo.getUnderlineType();
        this._strikeThrough = styleFontInfo.isStrikeThrough();
        this._allCaps = styleFontInfo.isAllCaps();
        this._shadow = styleFontInfo.isShadow();
        this._doubleStrikeThrough = styleFontInfo.isDoubleStrikeThrough();
        this._smallCaps = styleFontInfo.isSmallCaps();
        this._isUnderline = styleFontInfo.isUnderline();
        this._escapement = styleFontInfo.getEscapement();
        this._isExcel = styleFontInfo.isExcel();
        this._emboss = styleFontInfo.isEmboss();
        this._engrave = styleFontInfo.isEngrave();
        this._outline = styleFontInfo.isOutline();
    }

    public short getEscapement() {
        return _escapement;
    }

    public int getUnderlineType() {
        return _underlineType;
    }

    public boolean isAllCaps() {
        return _allCaps;
    }

    public boolean isBold() {
        return _bold;
    }

    public boolean isDoubleStrikeThrough() {
        return _doubleStrikeThrough;
    }

    public boolean isEmboss() {
        return _emboss;
    }

    public boolean isEngrave() {
        return _engrave;
    }

    public boolean isExcel() {
        return _isExcel;
    }

    public boolean isHidden() {
        return _hidden;
    }

    public boolean isItalic() {
        return _italic;
    }

    public boolean isOutline() {
        return _outline;
    }

    public boolean isShadow() {
        return _shadow;
    }

    public boolean isSmallCaps() {
        return _smallCaps;
    }

    public boolean isStrikeThrough() {
        return _strikeThrough;
    }

    public boolean isSubscript() {
        return _subscript;
    }

    public boolean isSuperscript() {
        return _superscript;
    }

    public boolean isUnderline() {
        return _isUnderline;
    }

    public void setAllCaps(boolean allCaps) {
        _allCaps = allCaps;
    }

    public void setBold(boolean bold) {
        _bold = bold;
    }

    public void setDoubleStrikeThrough(boolean doubleStrikeThrough) {
        _doubleStrikeThrough = doubleStrikeThrough;
    }

    public void setEmboss(boolean emboss) {
        _emboss = emboss;
    }

    public void setEngrave(boolean engrave) {
        _engrave = engrave;
    }

    public void setEscapement(short escapement) {
        _escapement = escapement;
    }

    public void setExcel(boolean isExcel) {
        _isExcel = isExcel;
    }

    public void setHidden(boolean hidden) {
        _hidden = hidden;
    }

    public void setItalic(boolean italic) {
        _italic = italic;
    }

    public void setOutline(boolean outline) {
        _outline = outline;
    }

    public void setShadow(boolean shadow) {
        _shadow = shadow;
    }

    public void setSmallCaps(boolean smallCaps) {
        _smallCaps = smallCaps;
    }

    public void setStrikeThrough(boolean strikeThrough) {
        _strikeThrough = strikeThrough;
    }

    public void setSubscript(boolean subscript) {
        _subscript = subscript;
    }

    public void setSuperscript(boolean superscript) {
        _superscript = superscript;
    }

    public void setUnderline(boolean isUnderline) {
        _isUnderline = isUnderline;
    }

    public void setUnderlineType(int underlineType) {
        this._underlineType = underlineType;
    }
}
