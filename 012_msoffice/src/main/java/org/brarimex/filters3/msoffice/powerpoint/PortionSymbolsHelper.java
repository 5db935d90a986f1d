/*
 * Detects portions that hold symbols, records them as symbol placeables with font, color and size,
 * and later writes that formatting back. containsSymbols is static and decides whether a portion
 * counts as a symbol. createSymbolPlaceable reads the portion's formatting into a SymbolInfo and
 * passes it to the content builder helper. On the writing side, collectSymbolPlaceableInfo stores
 * one placeable's info in a shared field, getSymbolString reads its text, and applySymbolFormat
 * writes its formatting to a portion format and clears the field. For one symbol, getSymbolString
 * therefore has to run before applySymbolFormat.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import com.aspose.slides.FontData;
import com.aspose.slides.IColorFormat;
import com.aspose.slides.IFillFormat;
import com.aspose.slides.IFillFormatEffectiveData;
import com.aspose.slides.IFontData;
import com.aspose.slides.IPortion;
import com.aspose.slides.IPortionFormat;
import com.aspose.slides.IPortionFormatEffectiveData;

import java.awt.Color;
import java.nio.charset.StandardCharsets;

import org.brarimex.filters3.msoffice.common.SymbolHelper;
import org.brarimex.filters3.msoffice.common.SymbolInfo;
import org.brarimex.filters3.msoffice.common.SymbolPlaceable;
import org.brarimex.filters3.msoffice.common.XliffUtils;

class PortionSymbolsHelper
{
    /**
     * A portion whose cleaned text is exactly one private-use character counts as a symbol
     * whatever its font. Any other text, including empty text, falls through to the check of the
     * effective Latin font name.
     */
    static boolean containsSymbols(final IPortion portion)
    {
        // Drop characters that are not valid in XLIFF before checking.
        String portionText = XliffUtils.removeInvalidCharacters(portion.getText());

        // A single private use character is treated as a symbol.
        if (portionText.length() == 1)
        {
            char currentChar = portionText.charAt(0);

            if (Character.getType(currentChar) == Character.PRIVATE_USE)
            {
                return true;
            }
        }

        String fontName = portion.getPortionFormat().getEffective().getLatinFont().getFontName();

        return SymbolHelper.isSymbol(fontName);
    }

    /**
     * Holds the info of the last collected symbol placeable until applySymbolFormat uses it up;
     * null means no symbol is pending.
     */
    private SymbolInfo _currentSymbolInfo = null;

    private SymbolInfo getCurrentSymbolInfo()
    {
        return _currentSymbolInfo;
    }

    private void setCurrentSymbolInfo(final SymbolInfo p_currentSymbolInfo)
    {
        _currentSymbolInfo = p_currentSymbolInfo;
    }

    /**
     * Does nothing when no symbol is pending. The color is rebuilt from the stored red, green and
     * blue components.
     */
    void applySymbolFormat(final IPortionFormat p_portionFormat)
    {
        final SymbolInfo symbolInfo = getCurrentSymbolInfo();

        if (symbolInfo != null)
        {
            // Set the font size.

            p_portionFormat.setFontHeight((float) symbolInfo.getFontSize());

            // Set the symbol font.

            final IFontData symbolFont = new FontData(symbolInfo.getFontName());
            // Both slots get the same font, since createSymbolPlaceable reads the symbol font and
            // containsSymbols reads the effective Latin font name.
            p_portionFormat.setSymbolFont(symbolFont);
            p_portionFormat.setLatinFont(symbolFont);

            // Set the solid fill color and the fill color type.

            final IFillFormat fillFormat = p_portionFormat.getFillFormat();
            // This is the same fill type value that createSymbolPlaceable reads as a solid fill.
            fillFormat.setFillType((byte) 1);

            final IColorFormat colorFormat = fillFormat.getSolidFillColor();
            colorFormat.setColor(new Color(symbolInfo.getFontRed(), symbolInfo.getFontGreen(), symbolInfo.getFontBlue()));

            // Reset the current symbol info.

            setCurrentSymbolInfo(null);
        }
    }

    void collectSymbolPlaceableInfo(final SymbolPlaceable p_symbolPlaceable)
    {
        setCurrentSymbolInfo(p_symbolPlaceable.getSymbolInfo());
    }

    void createSymbolPlaceable(final PowerPointTranslatableContentBuilderHelper p_contentBuilderHelper, final IPortion p_portion)
    {
        final IPortionFormatEffectiveData portionFormatEffectiveData = p_portion.getPortionFormat().getEffective();

        final IFontData symbolFont = p_portion.getPortionFormat().getSymbolFont();
        // The portion's own symbol font wins; without one, the effective Latin font names the
        // symbol.
        final String fontName = symbolFont != null ? symbolFont.getFontName() : portionFormatEffectiveData.getLatinFont().getFontName();

        // Drop characters that are not valid in XLIFF.
        String portionText = XliffUtils.removeInvalidCharacters(p_portion.getText());

        // The text is stored as UTF-8 bytes and getSymbolString decodes it with the same charset,
        // so the text comes back unchanged.
        final SymbolInfo symbolInfo = new SymbolInfo(fontName, portionText.getBytes(StandardCharsets.UTF_8));

        // Set font color (solid fill, otherwise black).

        final IFillFormatEffectiveData fillFormatEffectiveData = portionFormatEffectiveData.getFillFormat();
        // Any fill type other than the solid one records black.
        final Color fontColor = (fillFormatEffectiveData.getFillType() == 1 ? fillFormatEffectiveData.getSolidFillColor() : Color.BLACK);
        symbolInfo.setFontRed(fontColor.getRed());
        symbolInfo.setFontGreen(fontColor.getGreen());
        symbolInfo.setFontBlue(fontColor.getBlue());
        symbolInfo.setFontAlpha(fontColor.getAlpha());

        symbolInfo.setFontSize(portionFormatEffectiveData.getFontHeight());

        p_contentBuilderHelper.addSymbolPlaceable(symbolInfo);
    }

    String getSymbolString()
    {
        final SymbolInfo symbolInfo = getCurrentSymbolInfo();

        // Returns an empty string when no symbol is pending. Unlike applySymbolFormat, it leaves
        // the pending info in place.
        return symbolInfo != null ? new String(symbolInfo.getBytes(), StandardCharsets.UTF_8) : "";
    }
}
