/*
 * Captures a snapshot of one Aspose Char's character formatting as plain boxed fields. Most
 * attributes are stored twice, as the value and as the unit reported by the property's getUfe()
 * object; locale, perpendicular, position and case keep only a value. The copying constructor
 * fills every field in one pass, while the no-arg constructor leaves all of them null for
 * subclasses or package code to set through the protected setters.
 */
package org.brarimex.filters3.msoffice.visio;

import com.aspose.diagram.Char;

public class DiagramCharFormatInfo {

    /**
     * Fields use boxed types so that null can mark an attribute never set, which is the state
     * after the no-arg constructor.
     */
    private Integer _asianFontInt;
    private Integer _asianFontUnit;
    /**
     * Colour transparency keeps a Double value with its own unit, apart from the colour pair
     * below.
     */
    private Double _colorTransDouble;
    private Integer _colorTransUnit;
    private Integer _colorUnit;
    /**
     * The colour value is held as a String, not a number, since the setter takes the Char
     * property's value as a String.
     */
    private String _colorValue;

    private Integer _complexScriptFontInt;
    private Integer _complexScriptFontUnit;
    /**
     * Size-like attributes (complex script size, font scale, size) and colour transparency are
     * Double; every other value field is Integer or String.
     */
    private Double _complexScriptSizeDouble;
    private Integer _complexScriptSizeUnit;

    private Integer _doubleStrikeThroughInt;
    private Integer _doubleStrikeThroughUnit;
    private Integer _doubleUnderlineInt;
    private Integer _doubleUnderlineUnit;

    private Integer _fontInt;
    private Integer _fontUnit;
    private Double _fontScaleDouble;
    private Integer _fontScaleUnit;

    private Integer _highlightInt;
    private Integer _highlightUnit;

    private Integer _langIDInt;
    private Integer _langIDUnit;
    /**
     * Locale is stored as a String with no unit field.
     */
    private String _localeString;

    private Integer _overlineInt;
    private Integer _overlineUnit;

    /**
     * Perpendicular and position are likewise value-only.
     */
    private String _perpendicularString;

    private Integer _position;

    private Integer _rtlInt;
    private Integer _rtlUnit;

    private Double _sizeDouble;
    private Integer _sizeUnit;
    private Integer _strikeThroughInt;
    private Integer _strikeThroughUnit;
    private Integer _verticalInt;
    private Integer _verticalUnit;

    /**
     * Case is value-only, like locale, perpendicular and position.
     */
    private Integer _caseInt;

    /**
     * Leaves every field null; callers fill in only the attributes they need.
     */
    public DiagramCharFormatInfo() {
        super();
    }

    /**
     * Copies each property by reading getValue() and, where the field pair exists,
     * getUfe().getUnit(); it keeps no reference to the Char, and the copied values are immutable
     * boxed numbers or Strings.
     */
    public DiagramCharFormatInfo(Char character) {
        // Every property object and its getUfe() result must be non-null, or the dereference
        // throws NullPointerException before the instance is complete.
        setAsianFontInt(character.getAsianFont()
                .getValue());
        setAsianFontUnit(character.getAsianFont()
                .getUfe()
                .getUnit());

        // The colour's value is copied as a String; its unit comes from the same getUfe() chain as
        // the other pairs.
        setColorValue(character.getColor()
                .getValue());
        setColorUnit(character.getColor()
                .getUfe()
                .getUnit());

        setComplexScriptFontInt(character.getComplexScriptFont()
                .getValue());
        setComplexScriptFontUnit(character.getComplexScriptFont()
                .getUfe()
                .getUnit());

        // Complex script size is copied as a Double, unlike the Integer-valued font pair before
        // it.
        setComplexScriptSizeDouble(character.getComplexScriptSize()
                .getValue());
        setComplexScriptSizeUnit(character.getComplexScriptSize()
                .getUfe()
                .getUnit());

        setDoubleStrikeThroughInt(character.getDoubleStrikethrough()
                .getValue());
        setDoubleStrikeThroughUnit(character.getDoubleStrikethrough()
                .getUfe()
                .getUnit());

        // The double underline is read through getDblUnderline(), while its strike-through
        // counterpart above uses getDoubleStrikethrough().
        setDoubleUnderlineInt(character.getDblUnderline()
                .getValue());
        setDoubleUnderlineUnit(character.getDblUnderline()
                .getUfe()
                .getUnit());

        setFontInt(character.getFont()
                .getValue());
        setFontUnit(character.getFont()
                .getUfe()
                .getUnit());

        setFontScaleDouble(character.getFontScale()
                .getValue());
        setFontScaleUnit(character.getFontScale()
                .getUfe()
                .getUnit());

        setHighlightInt(character.getHighlight()
                .getValue());
        setHighlightUnit(character.getHighlight()
                .getUfe()
                .getUnit());

        // Language id is kept as an Integer pair, separate from the locale string read next.
        setLangIDInt(character.getLangID()
                .getValue());
        setLangIDUnit(character.getLangID()
                .getUfe()
                .getUnit());

        // Locale, perpendicular, position and case read only getValue(); no unit is fetched for
        // them.
        setLocaleString(character.getLocale()
                .getValue());

        setOverlineInt(character.getOverline()
                .getValue());
        setOverlineUnit(character.getOverline()
                .getUfe()
                .getUnit());

        setPerpendicularString(character.getPerpendicular()
                .getValue());

        // Position comes from getPos() and is boxed into an Integer.
        setPosition(character.getPos()
                .getValue());

        setRtlInt(character.getRTLText()
                .getValue());
        setRtlUnit(character.getRTLText()
                .getUfe()
                .getUnit());

        setSizeDouble(character.getSize()
                .getValue());
        setSizeUnit(character.getSize()
                .getUfe()
                .getUnit());

        setStrikeThroughInt(character.getStrikethru()
                .getValue());
        setStrikeThroughUnit(character.getStrikethru()
                .getUfe()
                .getUnit());

        // Colour transparency is read late but lands in its own fields, so the order of these
        // assignments has no effect on the result.
        setColorTransDouble(character.getColorTrans()
                .getValue());
        setColorTransUnit(character.getColorTrans()
                .getUfe()
                .getUnit());

        setVerticalInt(character.getUseVertical()
                .getValue());
        setVerticalUnit(character.getUseVertical()
                .getUfe()
                .getUnit());

        setCaseInt(character.getCase()
                .getValue());
    }

    /**
     * Accessors are protected, so only subclasses and classes in this package can read the
     * snapshot; each returns the stored object itself, possibly null.
     */
    protected Integer getAsianFontInt() {
        return _asianFontInt;
    }

    protected Integer getAsianFontUnit() {
        return _asianFontUnit;
    }

    /**
     * Double-valued getters return the boxed Double; unboxing a null one into a primitive double
     * throws NullPointerException.
     */
    protected Double getColorTransDouble() {
        return _colorTransDouble;
    }

    protected Integer getColorTransUnit() {
        return _colorTransUnit;
    }

    protected Integer getColorUnit() {
        return _colorUnit;
    }

    /**
     * Returns the colour as the same String the constructor copied, with no parsing.
     */
    protected String getColorValue() {
        return _colorValue;
    }

    protected Integer getComplexScriptFontInt() {
        return _complexScriptFontInt;
    }

    protected Integer getComplexScriptFontUnit() {
        return _complexScriptFontUnit;
    }

    protected Double getComplexScriptSizeDouble() {
        return _complexScriptSizeDouble;
    }

    protected Integer getComplexScriptSizeUnit() {
        return _complexScriptSizeUnit;
    }

    protected Integer getDoubleStrikeThroughInt() {
        return _doubleStrikeThroughInt;
    }

    protected Integer getDoubleStrikeThroughUnit() {
        return _doubleStrikeThroughUnit;
    }

    protected Integer getDoubleUnderlineInt() {
        return _doubleUnderlineInt;
    }

    protected Integer getDoubleUnderlineUnit() {
        return _doubleUnderlineUnit;
    }

    protected Integer getFontInt() {
        return _fontInt;
    }

    protected Double getFontScaleDouble() {
        return _fontScaleDouble;
    }

    protected Integer getFontScaleUnit() {
        return _fontScaleUnit;
    }

    protected Integer getFontUnit() {
        return _fontUnit;
    }

    protected Integer getHighlightInt() {
        return _highlightInt;
    }

    protected Integer getHighlightUnit() {
        return _highlightUnit;
    }

    protected Integer getLangIDInt() {
        return _langIDInt;
    }

    protected Integer getLangIDUnit() {
        return _langIDUnit;
    }

    protected String getLocaleString() {
        return _localeString;
    }

    protected Integer getOverlineInt() {
        return _overlineInt;
    }

    protected Integer getOverlineUnit() {
        return _overlineUnit;
    }

    protected String getPerpendicularString() {
        return _perpendicularString;
    }

    /**
     * Position has no unit getter; only this value is kept.
     */
    protected Integer getPosition() {
        return _position;
    }

    protected Integer getRtlInt() {
        return _rtlInt;
    }

    protected Integer getRtlUnit() {
        return _rtlUnit;
    }

    protected Double getSizeDouble() {
        return _sizeDouble;
    }

    protected Integer getSizeUnit() {
        return _sizeUnit;
    }

    protected Integer getStrikeThroughInt() {
        return _strikeThroughInt;
    }

    protected Integer getStrikeThroughUnit() {
        return _strikeThroughUnit;
    }

    protected Integer getVerticalInt() {
        return _verticalInt;
    }

    protected Integer getVerticalUnit() {
        return _verticalUnit;
    }

    protected Integer getCaseInt() {
        return _caseInt;
    }

    /**
     * Setters store the argument as given, with no range check and null allowed, so they can
     * overwrite values copied from a Char.
     */
    protected void setAsianFontInt(Integer asianFontInt) {
        _asianFontInt = asianFontInt;
    }

    protected void setAsianFontUnit(Integer asianFontUnit) {
        _asianFontUnit = asianFontUnit;
    }

    protected void setColorTransDouble(Double colorTransDouble) {
        _colorTransDouble = colorTransDouble;
    }

    protected void setColorTransUnit(Integer colorTransUnit) {
        _colorTransUnit = colorTransUnit;
    }

    protected void setColorUnit(Integer colorUnit) {
        _colorUnit = colorUnit;
    }

    /**
     * Accepts any String for the colour, including null or empty.
     */
    protected void setColorValue(String colorValue) {
        _colorValue = colorValue;
    }

    protected void setComplexScriptFontInt(Integer complexScriptFontInt) {
        _complexScriptFontInt = complexScriptFontInt;
    }

    protected void setComplexScriptFontUnit(Integer complexScriptFontUnit) {
        _complexScriptFontUnit = complexScriptFontUnit;
    }

    protected void setComplexScriptSizeDouble(Double complexScriptSizeDouble) {
        _complexScriptSizeDouble = complexScriptSizeDouble;
    }

    protected void setComplexScriptSizeUnit(Integer complexScriptSizeUnit) {
        _complexScriptSizeUnit = complexScriptSizeUnit;
    }

    protected void setDoubleStrikeThroughInt(Integer doubleStrikeThroughInt) {
        _doubleStrikeThroughInt = doubleStrikeThroughInt;
    }

    protected void setDoubleStrikeThroughUnit(Integer doubleStrikeThroughUnit) {
        _doubleStrikeThroughUnit = doubleStrikeThroughUnit;
    }

    protected void setDoubleUnderlineInt(Integer doubleUnderlineInt) {
        _doubleUnderlineInt = doubleUnderlineInt;
    }

    protected void setDoubleUnderlineUnit(Integer doubleUnderlineUnit) {
        _doubleUnderlineUnit = doubleUnderlineUnit;
    }

    protected void setFontInt(Integer fontInt) {
        _fontInt = fontInt;
    }

    protected void setFontScaleDouble(Double fontScaleDouble) {
        _fontScaleDouble = fontScaleDouble;
    }

    protected void setFontScaleUnit(Integer fontScaleUnit) {
        _fontScaleUnit = fontScaleUnit;
    }

    protected void setFontUnit(Integer fontUnit) {
        _fontUnit = fontUnit;
    }

    protected void setHighlightInt(Integer highlightInt) {
        _highlightInt = highlightInt;
    }

    protected void setHighlightUnit(Integer highlightUnit) {
        _highlightUnit = highlightUnit;
    }

    protected void setLangIDInt(Integer langIDInt) {
        _langIDInt = langIDInt;
    }

    protected void setLangIDUnit(Integer langIDUnit) {
        _langIDUnit = langIDUnit;
    }

    protected void setLocaleString(String localeString) {
        _localeString = localeString;
    }

    protected void setOverlineInt(Integer overlineInt) {
        _overlineInt = overlineInt;
    }

    protected void setOverlineUnit(Integer overlineUnit) {
        _overlineUnit = overlineUnit;
    }

    protected void setPerpendicularString(String perpendicularString) {
        _perpendicularString = perpendicularString;
    }

    /**
     * Position setter takes a boxed Integer, so a null position is accepted.
     */
    protected void setPosition(Integer position) {
        _position = position;
    }

    protected void setRtlInt(Integer rtlInt) {
        _rtlInt = rtlInt;
    }

    protected void setRtlUnit(Integer rtlUnit) {
        _rtlUnit = rtlUnit;
    }

    /**
     * Size setters accept any Double, including NaN or negative values, since nothing checks them.
     */
    protected void setSizeDouble(Double sizeDouble) {
        _sizeDouble = sizeDouble;
    }

    protected void setSizeUnit(Integer sizeUnit) {
        _sizeUnit = sizeUnit;
    }

    protected void setStrikeThroughInt(Integer strikeThroughInt) {
        _strikeThroughInt = strikeThroughInt;
    }

    protected void setStrikeThroughUnit(Integer strikeThroughUnit) {
        _strikeThroughUnit = strikeThroughUnit;
    }

    protected void setVerticalInt(Integer verticalInt) {
        _verticalInt = verticalInt;
    }

    protected void setVerticalUnit(Integer verticalUnit) {
        _verticalUnit = verticalUnit;
    }

    /**
     * Case is set last in the constructor; this setter lets subclasses or package code replace it
     * afterwards.
     */
    protected void setCaseInt(Integer caseInt) {
        _caseInt = caseInt;
    }

}
