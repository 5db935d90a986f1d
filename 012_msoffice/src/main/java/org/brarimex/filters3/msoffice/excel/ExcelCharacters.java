/*
 * Describes a run of characters by start offset and length, together with its font format, style
 * font and underline type. Start and length are fixed at construction, while the three format
 * values can be replaced through setters.
 */
package org.brarimex.filters3.msoffice.excel;

import org.brarimex.filters3.msoffice.common.StyleFontInfo;
import org.brarimex.foundation3.placeables.FontFormatInfo;

public class ExcelCharacters {

    private FontFormatInfo _fontFormatInfo;

    private StyleFontInfo _styleFontInfo;

    /**
     * Boxed Integer, so it may be null where no underline type was given.
     */
    private Integer _underlinedType;

    private int _length;

    private int _start;

    public ExcelCharacters(
        FontFormatInfo fontFormatInfo,
        StyleFontInfo styleFontInfo,
        Integer underlinedType,
        int start,
        int length) {

        _fontFormatInfo = fontFormatInfo;
        _styleFontInfo = styleFontInfo;
        _underlinedType = underlinedType;
        _start = start;
        _length = length;

    }

    public FontFormatInfo getFontFormatInfo() {

        return _fontFormatInfo;

    }

    public int getLength() {

        return _length;

    }

    public int getStart() {

        return _start;

    }

    public StyleFontInfo getStyleFontInfo() {

        return _styleFontInfo;

    }

    public Integer getUnderlinedType() {

        return _underlinedType;

    }

    public void setFontFormatInfo(FontFormatInfo fontFormatInfo) {

        _fontFormatInfo = fontFormatInfo;

    }

    public void setStyleFontInfo(StyleFontInfo styleFontInfo) {

        _styleFontInfo = styleFontInfo;

    }

    public void setUnderlinedType(Integer underlinedType) {

        _underlinedType = underlinedType;

    }

}
