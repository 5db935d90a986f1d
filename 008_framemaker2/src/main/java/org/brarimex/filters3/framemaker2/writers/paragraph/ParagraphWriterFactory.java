/*
 * Chooses the paragraph writer from the configuration. When unnecessary content is excluded, it
 * returns a FilteredParagraphWriter that writes only the main part of the filtered content;
 * otherwise it returns a ParagraphWriterImpl that writes every object line by line.
 */
package org.brarimex.filters3.framemaker2.writers.paragraph;

import org.brarimex.filters3.framemaker2.TranslatableContentBuilderHelper;
import org.brarimex.filters3.framemaker2.configuration.MifConfiguration;
import org.brarimex.filters3.framemaker2.writers.paragraph.impl.FilteredParagraphWriter;
import org.brarimex.filters3.framemaker2.writers.paragraph.impl.ParagraphWriterImpl;

public class ParagraphWriterFactory {

    public static ParagraphWriter createParagraphWriter(TranslatableContentBuilderHelper contentBuilderHelper,
            MifConfiguration configuration) {
        if (configuration.isExcludeUnnecessaryContent()) {
            return new FilteredParagraphWriter(contentBuilderHelper, configuration);
        }

        return new ParagraphWriterImpl(contentBuilderHelper, configuration);
    }

}
