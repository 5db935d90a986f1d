/*
 * Holds one pending Font between a font change and the next written text.
 * writeFontPropertiesPlaceable writes the font's properties placeable at once and stores the font;
 * writeStylePlaceables later writes that font's style placeables and clears it. In TextLineWriter
 * one instance is shared by the line loop and by CharWriter, so a text write from either side
 * consumes the pending font.
 */
package org.brarimex.filters3.framemaker2.writers;

import org.brarimex.filters3.framemaker2.TranslatableContentBuilderHelper;
import org.brarimex.filters3.framemaker2.elements.Font;

public class FontPropertiesWriter {

    private TranslatableContentBuilderHelper _translatableContentBuilderHelper;

    private Font _processedFont;

    public FontPropertiesWriter(TranslatableContentBuilderHelper translatableContentBuilderHelper) {
        _translatableContentBuilderHelper = translatableContentBuilderHelper;
    }

    /**
     * Public so a caller can seed a pending font without writing a properties placeable, as
     * TextLineWriter does with the inherited line font.
     */
    public void setProcessedFont(Font processedFont) {
        _processedFont = processedFont;
    }

    public void writeFontPropertiesPlaceable(Font font) {
        /*
         * The font is kept until the next written text so that its style
         * placeables can be written right before that text.
         */
        setProcessedFont(font);
        getContentBuilderHelper().writeFontPropertiesPlaceable(font);
    }

    /**
     * The font is cleared even when none is pending, so a second call without a new font writes
     * nothing.
     */
    public void writeStylePlaceables() {
        Font font = getProcessedFont();
        if (font != null) {
            getContentBuilderHelper().writeStylePlaceables(font);
        }
        discardProcessedFont();
    }

    private void discardProcessedFont() {
        setProcessedFont(null);
    }

    private TranslatableContentBuilderHelper getContentBuilderHelper() {
        return _translatableContentBuilderHelper;
    }

    private Font getProcessedFont() {
        return _processedFont;
    }
}
