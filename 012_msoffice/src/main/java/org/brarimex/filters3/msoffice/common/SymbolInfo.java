/*
 * Font format info for one symbol run. It holds the symbol's raw bytes and a font name and,
 * through the first constructor, colors and size copied from existing format info.
 */
package org.brarimex.filters3.msoffice.common;

import org.brarimex.foundation3.placeables.FontFormatInfo;

public class SymbolInfo extends FontFormatInfo {

    private byte[] _bytes;

    /**
     * Takes the font name from the parameter, not from ffi, and copies the font, highlight,
     * background and foreground colors plus the font size. The byte array is stored as given, not
     * copied, and a null ffi throws NullPointerException.
     */
    public SymbolInfo(FontFormatInfo ffi, String fontName, byte[] bytes) {
        this._bytes = bytes;
        this.setFontName(fontName);

        this.setFontRed(ffi.getFontRed());
        this.setFontGreen(ffi.getFontGreen());
        this.setFontBlue(ffi.getFontBlue());
        this.setFontAlpha(ffi.getFontAlpha());

        this.setHighlightRed(ffi.getHighlightRed());
        this.setHighlightGreen(ffi.getHighlightGreen());
        this.setHighlightBlue(ffi.getHighlightBlue());
        this.setHighlightAlpha(ffi.getHighlightAlpha());

        this.setFontSize(ffi.getFontSize());

        this.setBackgroundRed(ffi.getBackgroundRed());
        this.setBackgroundGreen(ffi.getBackgroundGreen());
        this.setBackgroundBlue(ffi.getBackgroundBlue());
        this.setBackgroundAlpha(ffi.getBackgroundAlpha());

        this.setForegroundRed(ffi.getForegroundRed());
        this.setForegroundGreen(ffi.getForegroundGreen());
        this.setForegroundBlue(ffi.getForegroundBlue());
        this.setForegroundAlpha(ffi.getForegroundAlpha());
    }

    /**
     * Colors and size stay at whatever FontFormatInfo starts with until the caller sets them, as
     * the symbol parser does.
     */
    public SymbolInfo(String fontName, byte[] bytes) {
        this._bytes = bytes;
        this.setFontName(fontName);
    }

    public byte[] getBytes() {
        return _bytes;
    }
}
