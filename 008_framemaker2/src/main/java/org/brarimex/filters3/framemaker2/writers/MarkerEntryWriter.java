/*
 * Writes a marker entry as its levels in list order, with a marker level separator placeable
 * between neighbours, all through one TextWriter and the shared helper. The TextWriter is built
 * once in the constructor, and write keeps no state between calls.
 */
package org.brarimex.filters3.framemaker2.writers;

import java.util.List;

import org.brarimex.filters3.framemaker2.TranslatableContentBuilderHelper;
import org.brarimex.filters3.framemaker2.elements.MarkerEntry;
import org.brarimex.filters3.framemaker2.elements.MarkerEntryLevel;
import org.brarimex.filters3.framemaker2.writers.text.TextWriter;
import org.brarimex.filters3.framemaker2.writers.text.builder.TextWriterBuilder;

public class MarkerEntryWriter {

    private TranslatableContentBuilderHelper _contentBuilderHelper;

    private TextWriter _textWriter;

    public MarkerEntryWriter(TranslatableContentBuilderHelper contentBuilderHelper) {
        _contentBuilderHelper = contentBuilderHelper;
        _textWriter = initTextWriter(contentBuilderHelper);
    }

    public void write(MarkerEntry markerEntry) {
        TranslatableContentBuilderHelper contentBuilderHelper = getContentBuilderHelper();
        List<MarkerEntryLevel> levels = markerEntry.getLevels();
        TextWriter textWriter = getTextWriter();

        // The first level is written without a separator, so the list must hold at least one
        // level; an empty list fails on get(0) with an IndexOutOfBoundsException before anything
        // is written.
        MarkerEntryLevel firstEntry = levels.get(0);
        textWriter.write(firstEntry.getValue());

        // Each later level is preceded by one separator, so levels A, B and C give A, separator,
        // B, separator, C. In general n levels give n minus one separators, and a single level
        // gives none.
        for (int i = 1; i < levels.size(); i++) {
            MarkerEntryLevel current = levels.get(i);
            contentBuilderHelper.writeMarkerLevelSeparatorPlaceable();
            textWriter.write(current.getValue());
        }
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
                                .parseRegex()
                                .build();
    }
}
