/*
 * Writes the value of a single marker entry level through a TextWriter built once in the
 * constructor. It uses the same parser set and order as MarkerEntryWriter, which writes each level
 * of a whole entry itself rather than calling this class. A change to the parsers here therefore
 * does not reach entries written that way.
 */
package org.brarimex.filters3.framemaker2.writers;

import org.brarimex.filters3.framemaker2.TranslatableContentBuilderHelper;
import org.brarimex.filters3.framemaker2.elements.MarkerEntryLevel;
import org.brarimex.filters3.framemaker2.writers.text.TextWriter;
import org.brarimex.filters3.framemaker2.writers.text.builder.TextWriterBuilder;

public class MarkerEntryLevelWriter {

    private TextWriter _textWriter;

    public MarkerEntryLevelWriter(TranslatableContentBuilderHelper contentBuilderHelper) {
        _textWriter = initTextWriter(contentBuilderHelper);
    }

    public void write(MarkerEntryLevel markerEntryLevel) {
        getTextWriter().write(markerEntryLevel.getValue());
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
                                .parseRegex()
                                .build();
    }
}
