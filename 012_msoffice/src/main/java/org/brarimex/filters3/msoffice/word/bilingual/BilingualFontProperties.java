/*
 * Captures the font formatting of an Aspose.Words Style into plain fields so that it can be read
 * later, and BilingualUtils.setFontProperties writes these values back onto another Font. Every
 * field is filled once in the constructor and only getters follow, so later changes to the style
 * do not reach an existing instance.
 */
package org.brarimex.filters3.msoffice.word.bilingual;

import com.aspose.words.Font;
import com.aspose.words.Style;

import java.awt.Color;

public class BilingualFontProperties {
    private boolean _italic;
    private boolean _bold;
    private boolean _hidden;
    private boolean _subscript;
    private boolean _superscript;
    private boolean _strikeThrough;
    private boolean _allCaps;
    private boolean _shadow;
    private boolean _doubleStrikeThrough;
    private boolean _smallCaps;
    /**
     * Aspose underline style kept as the raw int from Font.getUnderline and handed unchanged to
     * Font.setUnderline.
     */
    private int _underline;
    private Color _underlineColor;
    private short _escapement;
    private Color _highlightColor;
    private boolean _bidi;
    private String _biName;
    private Color _color;
    private String _fontName;
    /**
     * Point size exactly as Font.getSize returned it, for example 10.5, with no rounding.
     */
    private double _fontSize;
    private Color _foregroundColor;

    /**
     * Reads each attribute from the style's Font at construction time and keeps the Color and
     * String references that the getters return. Any exception from Style.getFont or the Font
     * getters propagates out of the constructor, and then no instance is created.
     */
    public BilingualFontProperties(Style style) throws Exception {
        Font font = style.getFont();
        _italic = font.getItalic();
        _bold = font.getBold();
        _hidden = font.getHidden();
        _subscript = font.getSubscript();
        _superscript = font.getSuperscript();
        _strikeThrough = font.getStrikeThrough();
        _allCaps = font.getAllCaps();
        _shadow = font.getShadow();
        _doubleStrikeThrough = font.getDoubleStrikeThrough();
        _smallCaps = font.getSmallCaps();
        _underline = font.getUnderline();
        _underlineColor = font.getUnderlineColor();
        _highlightColor = font.getHighlightColor();
        _bidi = font.getBidi();
        _biName = font.getNameBi();
        _color = font.getColor();
        _fontName = font.getName();
        _fontSize = font.getSize();
    }

    /**
     * Returns the highlight color, which is the same value that getHighlightColor gives.
     */
    public Color getBackgroundColor() {
        return _highlightColor;
    }

    public Color getColor() {
        return _color;
    }

    public short getEscapement() {
        return _escapement;
    }

    public String getFontName() {
        return _fontName;
    }

    public double getFontSize() {
        return _fontSize;
    }

    public Color getForegroundColor() {
        return _foregroundColor;
    }

    public Color getHighlightColor() {
        return _highlightColor;
    }

    /**
     * Font name for bidirectional text, as read from Font.getNameBi, kept apart from the ordinary
     * font name.
     */
    public String getNameBi() {
        return _biName;
    }

    public int getUnderline() {
        return _underline;
    }

    public Color getUnderlineColor() {
        return _underlineColor;
    }

    public boolean isAllCaps() {
        return _allCaps;
    }

    public boolean isBidi() {
        return _bidi;
    }

    public boolean isBold() {
        return _bold;
    }

    public boolean isDoubleStrikeThrough() {
        return _doubleStrikeThrough;
    }

    public boolean isHidden() {
        return _hidden;
    }

    public boolean isItalic() {
        return _italic;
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
}
