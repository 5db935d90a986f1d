/*
 * Unfiltered counterpart of the filtered sub-paragraph aligner: setup records the sub-paragraph,
 * and completion replaces the superclass step with a hard return between sub-paragraphs, a
 * paragraph update and a reset of both content iterators.
 */
package org.brarimex.filters3.framemaker2.aligners.paragraph.impl;

import org.brarimex.filters3.framemaker2.elements.Char;
import org.brarimex.filters3.framemaker2.elements.MifObject;
import org.brarimex.filters3.framemaker2.elements.SubParagraph;

public class SubParagraphAlignerImpl extends ParagraphAlignerImpl {

    private SubParagraph _subParagraph;

    @Override
    public void complete() {
        // The last sub-paragraph gets no hard return, so n sub-paragraphs are joined by n-1
        // returns.
        if (!getSubParagraph().isLast()) {
            addToAlignedContent(new Char(Char.CharType.HARD_RETURN.getValue()));
        }
        updateParagraphWithAlignedContent();
        resetTextInsetContentIterator();
        resetCrossReferenceContentIterator();
    }

    public SubParagraph getSubParagraph() {
        return _subParagraph;
    }

    public void setSubParagraph(SubParagraph subParagraph) {
        _subParagraph = subParagraph;
    }

    @Override
    public void setUp(MifObject mifObject) {
        super.setUp(mifObject);

        setSubParagraph((SubParagraph) mifObject);
    }
}
