/*
 * Carries one piece of cell text with its Aspose font, font settings and flags that mark it
 * translatable and last. It is filled through setters after the protected constructor.
 */
package org.brarimex.filters3.msoffice.excel;

import com.aspose.cells.Font;

public class CellParagraph {

    private String _text;

    private Font _font;

    private FontSettings _fontSettings;

    private boolean _translatable;

    /**
     * Stays false unless setLast marks this piece.
     */
    private boolean _last = false;

    protected CellParagraph() {

    }

    protected Font getFont() {

        return _font;

    }

    protected FontSettings getFontSettings() {

        return _fontSettings;

    }

    /**
     * Throws NullPointerException until setText has supplied a non-null text.
     */
    protected int getLength() {

        return _text.length();

    }

    protected String getText() {

        return _text;

    }

    protected boolean isLast() {

        return _last;

    }

    protected boolean isTranslatable() {

        return _translatable;

    }

    protected void setFont(Font font) {

        _font = font;

    }

    protected void setFontSettings(FontSettings fontSettings) {

        _fontSettings = fontSettings;

    }

    protected void setLast(boolean last) {

        this._last = last;

    }

    protected void setText(String paragraph) {

        this._text = paragraph;

    }

    protected void setTranslatable(boolean translatable) {

        this._translatable = translatable;

    }

}
