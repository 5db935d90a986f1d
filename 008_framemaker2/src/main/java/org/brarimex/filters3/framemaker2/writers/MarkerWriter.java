/*
 * Writes a marker's text as translatable content through one TextWriter built in the constructor.
 * getTextWriter exposes that writer package-private, so HypertextMarkerWriter can fall back to it
 * for commands other than ALERT_TITLE.
 */
package org.brarimex.filters3.framemaker2.writers;

import org.brarimex.filters3.framemaker2.TranslatableContentBuilderHelper;
import org.brarimex.filters3.framemaker2.elements.Marker;
import org.brarimex.filters3.framemaker2.writers.text.TextWriter;
import org.brarimex.filters3.framemaker2.writers.text.builder.TextWriterBuilder;

public class MarkerWriter {

    private TextWriter _textWriter;

    public MarkerWriter(TranslatableContentBuilderHelper contentBuilderHelper) {
        _textWriter = initTextWriter(contentBuilderHelper);
    }

    public void write(Marker marker) {
        getTextWriter().write(marker.getText());
    }

    /**
     * Package-private rather than private because HypertextMarkerWriter calls it; making it
     * private breaks that subclass.
     */
    TextWriter getTextWriter() {
        return _textWriter;
    }

    /**
     * Character format parsing comes first here, while the format writers start with HTML
     * entities.
     */
    private TextWriter initTextWriter(TranslatableContentBuilderHelper contentBuilderHelper) {
        return TextWriterBuilder.getInstance(contentBuilderHelper)
                                .parseCharacterFormats()
                                .parseBuildingBlocks()
                                .parseHtmlEntities()
                                .parseHtmlElements()
                                .parseHexChars()
                                .parseRegex()
                                .build();
    }
}
