/*
 * Holds one run's font settings as a mutable value object. FontFormatPlaceableType writes these
 * fields into a placeable's text and parses them back, and equals and hashCode compare two runs by
 * value. No constructor sets anything, so an unset field keeps its Java default: null names, false
 * flags, size 0.0 and 0 for every colour component.
 */
package org.brarimex.foundation3.placeables;

import java.util.Objects;

/**
 * The font of a run: names, size, colours (red, green, blue, alpha), shading and hidden flag.
 */
public class FontFormatInfo {

    /**
     * Written as the name attribute of the font format text; a null name is written as the word
     * "null".
     */
    private String _fontName;
    /**
     * Written as the biName attribute; null is handled the same way as the font name.
     */
    private String _biName;
    /**
     * Written as bidi="true" or bidi="false".
     */
    private boolean _bidirectional;
    /**
     * Written through its Double string form, for example 11.0 becomes size="11.0".
     */
    private double _fontSize;
    /**
     * Written last in the text, as hidden="true" or hidden="false".
     */
    private boolean _hidden;
    /**
     * The four components of a colour go out together as red#green#blue#alpha, for example
     * 0#0#0#255. The setters take any int unchecked, and the text form accepts a leading minus, so
     * negative values are written and read back as they are.
     */
    private int _fontRed, _fontGreen, _fontBlue, _fontAlpha;
    /**
     * Written as the highlight attribute, in the same red#green#blue#alpha form.
     */
    private int _highlightRed, _highlightGreen, _highlightBlue, _highlightAlpha;
    /**
     * Written as the background attribute.
     */
    private int _backgroundRed, _backgroundGreen, _backgroundBlue, _backgroundAlpha;
    /**
     * Written as the foreground attribute.
     */
    private int _foregroundRed, _foregroundGreen, _foregroundBlue, _foregroundAlpha;

    /**
     * The accessors store and return values as given, with no checks and no copying.
     */
    public String getFontName() { return _fontName; }
    public void setFontName(String fontName) { _fontName = fontName; }
    public String getBiName() { return _biName; }
    public void setBiName(String biName) { _biName = biName; }
    public boolean isBidirectional() { return _bidirectional; }
    public void setBidirectional(boolean bidirectional) { _bidirectional = bidirectional; }
    public double getFontSize() { return _fontSize; }
    public void setFontSize(double fontSize) { _fontSize = fontSize; }
    public boolean isHidden() { return _hidden; }
    public void setHidden(boolean hidden) { _hidden = hidden; }

    public int getFontRed() { return _fontRed; }
    public void setFontRed(int value) { _fontRed = value; }
    public int getFontGreen() { return _fontGreen; }
    public void setFontGreen(int value) { _fontGreen = value; }
    public int getFontBlue() { return _fontBlue; }
    public void setFontBlue(int value) { _fontBlue = value; }
    public int getFontAlpha() { return _fontAlpha; }
    public void setFontAlpha(int value) { _fontAlpha = value; }

    public int getHighlightRed() { return _highlightRed; }
    public void setHighlightRed(int value) { _highlightRed = value; }
    public int getHighlightGreen() { return _highlightGreen; }
    public void setHighlightGreen(int value) { _highlightGreen = value; }
    public int getHighlightBlue() { return _highlightBlue; }
    public void setHighlightBlue(int value) { _highlightBlue = value; }
    public int getHighlightAlpha() { return _highlightAlpha; }
    public void setHighlightAlpha(int value) { _highlightAlpha = value; }

    public int getBackgroundRed() { return _backgroundRed; }
    public void setBackgroundRed(int value) { _backgroundRed = value; }
    public int getBackgroundGreen() { return _backgroundGreen; }
    public void setBackgroundGreen(int value) { _backgroundGreen = value; }
    public int getBackgroundBlue() { return _backgroundBlue; }
    public void setBackgroundBlue(int value) { _backgroundBlue = value; }
    public int getBackgroundAlpha() { return _backgroundAlpha; }
    public void setBackgroundAlpha(int value) { _backgroundAlpha = value; }

    public int getForegroundRed() { return _foregroundRed; }
    public void setForegroundRed(int value) { _foregroundRed = value; }
    public int getForegroundGreen() { return _foregroundGreen; }
    public void setForegroundGreen(int value) { _foregroundGreen = value; }
    public int getForegroundBlue() { return _foregroundBlue; }
    public void setForegroundBlue(int value) { _foregroundBlue = value; }
    public int getForegroundAlpha() { return _foregroundAlpha; }
    public void setForegroundAlpha(int value) { _foregroundAlpha = value; }

    @Override
    public boolean equals(Object object) {
        // The instanceof test also makes a null argument return false.
        if (!(object instanceof FontFormatInfo)) {
            return false;
        }
        FontFormatInfo other = (FontFormatInfo) object;
        // Compares all 21 fields. The names go through Objects.equals, so two null names count as
        // equal, and the primitives are compared with ==.
        return Objects.equals(_fontName, other._fontName) && Objects.equals(_biName, other._biName)
                && _bidirectional == other._bidirectional && _fontSize == other._fontSize && _hidden == other._hidden
                && _fontRed == other._fontRed && _fontGreen == other._fontGreen && _fontBlue == other._fontBlue
                && _fontAlpha == other._fontAlpha && _highlightRed == other._highlightRed
                && _highlightGreen == other._highlightGreen && _highlightBlue == other._highlightBlue
                && _highlightAlpha == other._highlightAlpha && _backgroundRed == other._backgroundRed
                && _backgroundGreen == other._backgroundGreen && _backgroundBlue == other._backgroundBlue
                && _backgroundAlpha == other._backgroundAlpha && _foregroundRed == other._foregroundRed
                && _foregroundGreen == other._foregroundGreen && _foregroundBlue == other._foregroundBlue
                && _foregroundAlpha == other._foregroundAlpha;
    }

    @Override
    public int hashCode() {
        // Hashes the same 21 fields in the same order as equals, with the primitives boxed by
        // Objects.hash.
        return Objects.hash(_fontName, _biName, _bidirectional, _fontSize, _hidden, _fontRed, _fontGreen, _fontBlue,
                _fontAlpha, _highlightRed, _highlightGreen, _highlightBlue, _highlightAlpha, _backgroundRed,
                _backgroundGreen, _backgroundBlue, _backgroundAlpha, _foregroundRed, _foregroundGreen,
                _foregroundBlue, _foregroundAlpha);
    }
}
