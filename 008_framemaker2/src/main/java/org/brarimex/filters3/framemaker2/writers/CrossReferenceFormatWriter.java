/*
 * Writes a cross-reference format definition as translatable content by passing the whole
 * definition string to one TextWriter, built once in the constructor over the given helper. Unlike
 * AutonumberFormattingWriter, this class splits nothing out beforehand, so all recognition is left
 * to the parsers enabled in initTextWriter.
 */
package org.brarimex.filters3.framemaker2.writers;

import org.brarimex.filters3.framemaker2.TranslatableContentBuilderHelper;
import org.brarimex.filters3.framemaker2.elements.CrossReferenceFormat;
import org.brarimex.filters3.framemaker2.writers.text.TextWriter;
import org.brarimex.filters3.framemaker2.writers.text.builder.TextWriterBuilder;

public class CrossReferenceFormatWriter {

    private TextWriter _textWriter;

    public CrossReferenceFormatWriter(TranslatableContentBuilderHelper contentBuilderHelper) {
        _textWriter = initTextWriter(contentBuilderHelper);
    }

    public void write(CrossReferenceFormat crossReferenceFormat) {
        getTextWriter().write(crossReferenceFormat.getDefinition());
    }

    private TextWriter getTextWriter() {
        return _textWriter;
    }

    /**
     * The same parsers in the same order as AutonumberFormattingWriter and VariableFormatWriter;
     * changing them here affects only cross-reference output.
     */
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
