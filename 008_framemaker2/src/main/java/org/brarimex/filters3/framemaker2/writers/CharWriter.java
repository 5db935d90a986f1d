/*
 * Maps each Char element to output according to the MifConfiguration. Some types become a break
 * placeable, some become a fixed character written as text, and the four special spaces become
 * either a plain space or a char placeable. Text goes through writeText, so the pending font's
 * style placeables from the shared FontPropertiesWriter are written first. The placeable branches
 * leave that pending font in place for the next text.
 */
package org.brarimex.filters3.framemaker2.writers;

import org.brarimex.filters3.framemaker2.TranslatableContentBuilderHelper;
import org.brarimex.filters3.framemaker2.configuration.MifConfiguration;
import org.brarimex.filters3.framemaker2.elements.Char;
import org.brarimex.foundation3.placeables.BreakPlaceableType;

/**
 * Writes {@link Char} object.
 *
 */
public class CharWriter {

    private TranslatableContentBuilderHelper _contentBuilderHelper;

    private MifConfiguration _configuration;

    private FontPropertiesWriter _fontPropertiesWriter;

    public CharWriter(TranslatableContentBuilderHelper contentBuilderHelper, MifConfiguration configuration,
            FontPropertiesWriter fontPropertiesWriter) {
        _contentBuilderHelper = contentBuilderHelper;
        _configuration = configuration;
        _fontPropertiesWriter = fontPropertiesWriter;
    }

    public void write(Char charObject) {
        // There is no default branch, so a type without a case writes nothing.
        switch (charObject.getType()) {
        case TAB:
            // With tab extraction enabled the tab becomes a TAB break placeable and the pending
            // font is not consumed; otherwise a literal tab character is written as text.
            if (getConfiguration().isExtractTabAsTag()) {
                getContentBuilderHelper().addBreakPlaceable(BreakPlaceableType.TAB);
            } else {
                writeText("\t");
            }
            break;
        case HARD_SPACE:
            writeText("\u00A0");
            break;
        case HARD_RETURN:
            // a line break placeable is only needed when hard returns do not break the paragraph
            if (!getConfiguration().isBreakParagraphOnHardReturn()) {
                getContentBuilderHelper().addBreakPlaceable(BreakPlaceableType.LINE_BREAK);
            }
            break;
        case HARD_HYPHEN:
            writeText("\u2011");
            break;
        case NO_HYPHEN:
            writeText("\u208B");
            break;
        case CENT:
            writeText("\u00A2");
            break;
        case POUND:
            writeText("\u00A3");
            break;
        case YEN:
            writeText("\u00A5");
            break;
        case EN_DASH:
            writeText("\u2013");
            break;
        case EM_DASH:
            writeText("\u2014");
            break;
        case DAGGER:
            writeText("\u2020");
            break;
        case DOUBLE_DAGGER:
            writeText("\u2021");
            break;
        case BULLET:
            writeText("\u2022");
            break;
        case NUMBER_SPACE:
        case THIN_SPACE:
        case EN_SPACE:
        case EM_SPACE:
            // Normalization turns all four space kinds into one ASCII space; otherwise the Char
            // object itself goes to the helper, so its exact type is kept.
            if (getConfiguration().isNormalizeSpecialSpaces()) {
                writeText(" ");
            } else {
                getContentBuilderHelper().writeCharPlaceable(charObject);
            }
            break;
        }
    }

    private MifConfiguration getConfiguration() {
        return _configuration;
    }

    private TranslatableContentBuilderHelper getContentBuilderHelper() {
        return _contentBuilderHelper;
    }

    private FontPropertiesWriter getFontPropertiesWriter() {
        return _fontPropertiesWriter;
    }

    /**
     * FontPropertiesWriter clears its pending font after writing the style placeables, so only the
     * first text after a font change is preceded by them.
     */
    private void writeText(String s) {
        getFontPropertiesWriter().writeStylePlaceables();
        getContentBuilderHelper().addText(s);
    }
}
