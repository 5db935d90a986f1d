/*
 * Picks a paragraph aligner implementation from a single flag: true returns the filtered variant,
 * false the plain one. Callers get the shared ParagraphAligner interface, so either kind is used
 * the same way.
 */
package org.brarimex.filters3.framemaker2.aligners.paragraph;

import org.brarimex.filters3.framemaker2.aligners.paragraph.impl.FilteredParagraphAligner;
import org.brarimex.filters3.framemaker2.aligners.paragraph.impl.FilteredSubParagraphAligner;
import org.brarimex.filters3.framemaker2.aligners.paragraph.impl.ParagraphAlignerImpl;
import org.brarimex.filters3.framemaker2.aligners.paragraph.impl.SubParagraphAlignerImpl;

public class ParagraphAlignerFactory {

    public static ParagraphAligner createParagraphAligner(
            final boolean excludeUnnecessaryContent) {
        return excludeUnnecessaryContent
                ? new FilteredParagraphAligner()
                : new ParagraphAlignerImpl();
    }

    /**
     * Makes the same choice for sub-paragraphs, returning either the filtered or the plain
     * sub-paragraph aligner.
     */
    public static ParagraphAligner createSubParagraphAligner(
            final boolean excludeUnnecessaryContent) {
        return excludeUnnecessaryContent
                ? new FilteredSubParagraphAligner()
                : new SubParagraphAlignerImpl();
    }

}
