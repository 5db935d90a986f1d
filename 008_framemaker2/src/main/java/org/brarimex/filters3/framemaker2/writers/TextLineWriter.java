/*
 * Walks the content of a TextLine in order and sends each object to the matching writer: Char
 * objects to CharWriter, Font objects to FontPropertiesWriter and Text objects to this class's
 * TextWriter. The FontPropertiesWriter is created here and passed to CharWriter, so both share one
 * pending font. Whichever of them writes text first emits that font's style placeables, so output
 * depends on the order of objects within the line.
 */
package org.brarimex.filters3.framemaker2.writers;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.framemaker2.TranslatableContentBuilderHelper;
import org.brarimex.filters3.framemaker2.configuration.MifConfiguration;
import org.brarimex.filters3.framemaker2.elements.Char;
import org.brarimex.filters3.framemaker2.elements.Font;
import org.brarimex.filters3.framemaker2.elements.MifObject;
import org.brarimex.filters3.framemaker2.elements.Text;
import org.brarimex.filters3.framemaker2.elements.TextLine;
import org.brarimex.filters3.framemaker2.writers.text.TextWriter;
import org.brarimex.filters3.framemaker2.writers.text.builder.TextWriterBuilder;

/**
 * Writes {@link TextLine} object.
 *
 */
public class TextLineWriter {

    private CharWriter _charWriter;

    private FontPropertiesWriter _fontPropertiesWriter;

    private TextWriter _textWriter;

    public TextLineWriter(TranslatableContentBuilderHelper contentBuilderHelper, MifConfiguration configuration) {
        _fontPropertiesWriter = new FontPropertiesWriter(contentBuilderHelper);
        _charWriter = new CharWriter(contentBuilderHelper, configuration, _fontPropertiesWriter);
        _textWriter = initTextWriter(contentBuilderHelper);
    }

    public void write(TextLine textLine) {
        // Seeding the pending font with the inherited line font gives the line's first text,
        // whether a Char or a Text, that font's style placeables even when no Font object comes
        // before it.
        getFontPropertiesWriter().setProcessedFont(textLine.getInheritedTextLineFont());
        for (MifObject mifObject : textLine.getLineContent()) {
            switch (mifObject.getObjectType()) {
            case CHAR:
                getCharWriter().write((Char) mifObject);
                break;
            case FONT:
                // A Font object replaces any font still pending. With fonts F1 then F2 before any
                // text, both properties placeables are written but only F2's style placeables are.
                getFontPropertiesWriter().writeFontPropertiesPlaceable((Font) mifObject);
                break;
            case TEXT:
                writeText((Text) mifObject);
                break;
            // Object types other than CHAR, FONT and TEXT are skipped and produce no output.
            default:
                break;
            }
        }
    }

    private CharWriter getCharWriter() {
        return _charWriter;
    }

    private FontPropertiesWriter getFontPropertiesWriter() {
        return _fontPropertiesWriter;
    }

    private TextWriter getTextWriter() {
        return _textWriter;
    }

    private TextWriter initTextWriter(TranslatableContentBuilderHelper contentBuilderHelper) {
        // Unlike the format writers, this writer does not enable character format, hex char or
        // escaped character parsing.
        return TextWriterBuilder.getInstance(contentBuilderHelper)
            .parseHtmlElements()
            .parseHtmlEntities()
            .parseBuildingBlocks()
            .parseRegex()
            .build();

    }

    private void writeText(Text text) {
        String s = text.getValue();
        // Null or empty text is skipped and does not consume the pending font, which stays for the
        // next text.
        if (StringUtils.isNotEmpty(s)) {
            // style placeables of the pending font go before the text
            getFontPropertiesWriter().writeStylePlaceables();
            getTextWriter().write(s);
        }
    }
}
