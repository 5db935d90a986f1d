/*
 * Writes a variable format definition as translatable content by passing the whole string to one
 * TextWriter built in the constructor over the given helper. The parser set and order match
 * CrossReferenceFormatWriter and AutonumberFormattingWriter, including escaped character parsing,
 * which the marker and text line writers do not enable.
 */
package org.brarimex.filters3.framemaker2.writers;

import org.brarimex.filters3.framemaker2.TranslatableContentBuilderHelper;
import org.brarimex.filters3.framemaker2.elements.VariableFormat;
import org.brarimex.filters3.framemaker2.writers.text.TextWriter;
import org.brarimex.filters3.framemaker2.writers.text.builder.TextWriterBuilder;

public class VariableFormatWriter {

    private TextWriter _textWriter;

    public VariableFormatWriter(TranslatableContentBuilderHelper contentBuilderHelper) {
        _textWriter = initTextWriter(contentBuilderHelper);
    }

    /**
     * The definition is not split here, unlike in AutonumberFormattingWriter, so every recognised
     * construct must come from the enabled parsers.
     */
    public void write(VariableFormat variableFormat) {
        getTextWriter().write(variableFormat.getDefinition());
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
