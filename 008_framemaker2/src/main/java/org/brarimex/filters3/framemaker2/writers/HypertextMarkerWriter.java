/*
 * Writes hypertext marker text and chooses the TextWriter by marker command. ALERT_TITLE markers
 * go through a writer that also enables colon parsing, and every other command uses the writer
 * inherited from MarkerWriter. Both writers are built in the constructors and wrap the same
 * helper.
 */
package org.brarimex.filters3.framemaker2.writers;

import org.brarimex.filters3.framemaker2.TranslatableContentBuilderHelper;
import org.brarimex.filters3.framemaker2.elements.HypertextMarker;
import org.brarimex.filters3.framemaker2.writers.text.TextWriter;
import org.brarimex.filters3.framemaker2.writers.text.builder.TextWriterBuilder;

public class HypertextMarkerWriter extends MarkerWriter {

    private final TextWriter _textWriter;

    public HypertextMarkerWriter(TranslatableContentBuilderHelper contentBuilderHelper) {
        super(contentBuilderHelper);
        _textWriter = initAlertWithTitleTextWriter(contentBuilderHelper);
    }

    /**
     * This overloads rather than overrides MarkerWriter.write(Marker), so the command-based choice
     * applies only when the argument's static type is HypertextMarker.
     */
    public void write(HypertextMarker marker) {
        getTextWriter(marker).write(marker.getText());
    }

    private TextWriter getTextWriter(HypertextMarker marker) {
        if (HypertextMarker.HypertextMarkerCommand.ALERT_TITLE == marker.getCommand()) {
            return _textWriter;
        }
        return super.getTextWriter();
    }

    /**
     * The same parsers in the same order as MarkerWriter, with parseColons added before
     * parseRegex.
     */
    private TextWriter initAlertWithTitleTextWriter(TranslatableContentBuilderHelper contentBuilderHelper) {
        return TextWriterBuilder.getInstance(contentBuilderHelper)
                                .parseCharacterFormats()
                                .parseBuildingBlocks()
                                .parseHtmlEntities()
                                .parseHtmlElements()
                                .parseHexChars()
                                .parseColons()
                                .parseRegex()
                                .build();
    }
}
