/*
 * Splits an autonumber definition into literal runs and pattern matches. Each run goes through a
 * configured TextWriter, and each match becomes a building block placeable through the shared
 * TranslatableContentBuilderHelper. The TextWriter is built once in the constructor and reused by
 * every write call, so the only per-definition state is the buffer local to write.
 */
package org.brarimex.filters3.framemaker2.writers;

import java.util.regex.Matcher;

import org.brarimex.filters3.framemaker2.Constants;
import org.brarimex.filters3.framemaker2.TranslatableContentBuilderHelper;
import org.brarimex.filters3.framemaker2.elements.AutonumberFormatting;
import org.brarimex.filters3.framemaker2.writers.text.TextWriter;
import org.brarimex.filters3.framemaker2.writers.text.builder.TextWriterBuilder;

public class AutonumberFormattingWriter {

    private TranslatableContentBuilderHelper _contentBuilderHelper;

    private TextWriter _textWriter;

    public AutonumberFormattingWriter(TranslatableContentBuilderHelper contentBuilderHelper) {
        _contentBuilderHelper = contentBuilderHelper;
        _textWriter = initTextWriter(contentBuilderHelper);
    }

    public void write(AutonumberFormatting autonumberFormatting) {
        Matcher matcher = Constants.AUTONUMBER_FORMATTING_PATTERN.matcher(autonumberFormatting.getDefinition());
        StringBuffer sb = new StringBuffer();

        TranslatableContentBuilderHelper contentBuilderHelper = getContentBuilderHelper();
        TextWriter textWriter = getTextWriter();

        // appendReplacement with an empty replacement copies into sb only the text between the
        // previous match and this one. A definition with two matches therefore gives text,
        // placeable, text, placeable, then the tail, and a match at the start or two adjacent
        // matches give an empty text write.
        while (matcher.find()) {
            matcher.appendReplacement(sb, "");
            textWriter.write(sb.toString());
            contentBuilderHelper.writeBuildingBlockPlaceable(matcher.group());
            // Clearing sb keeps each text write limited to the run since the previous match
            // instead of everything collected so far.
            sb.delete(0, sb.length());
        }
        matcher.appendTail(sb);

        textWriter.write(sb.toString());
    }

    private TranslatableContentBuilderHelper getContentBuilderHelper() {
        return _contentBuilderHelper;
    }

    private TextWriter getTextWriter() {
        return _textWriter;
    }

    private TextWriter initTextWriter(TranslatableContentBuilderHelper contentBuilderHelper) {
        return TextWriterBuilder.getInstance(contentBuilderHelper)
                                .parseHtmlEntities()
                                .parseHtmlElements()
                                .parseBuildingBlocks()
                                .parseCharacterFormats()
                                .parseHexChars()
                                .parseEscapedCharacters()
                                .parseRegex()
                                .build();
    }
}
