/*
 * Aligns one sub-paragraph with the same filtering as its parent class but finishes it
 * differently: trailing objects, then a hard return unless it is the last sub-paragraph, then a
 * paragraph update and a reset of both content iterators.
 */
package org.brarimex.filters3.framemaker2.aligners.paragraph.impl;

import org.brarimex.filters3.framemaker2.elements.Char;
import org.brarimex.filters3.framemaker2.elements.MifObject;
import org.brarimex.filters3.framemaker2.elements.SubParagraph;

public class FilteredSubParagraphAligner extends FilteredParagraphAligner {

    private SubParagraph _subParagraph;

    @Override
    public void complete() {
        // The superclass complete is not called, so the trailing-content step is repeated here.
        alignTrailingContent(getFilteredObjectContent().getTrailingContent());
        if (!getSubParagraph().isLast()) {
            addToAlignedContent(new Char(Char.CharType.HARD_RETURN.getValue()));
        }
        updateParagraphWithAlignedContent();
        resetTextInsetContentIterator();
        resetCrossReferenceContentIterator();
    }

    @Override
    public void setUp(MifObject mifObject) {
        super.setUp(mifObject);

        // Set after the superclass setup; complete depends on it, so calling complete before setUp
        // fails on a null sub-paragraph.
        setSubParagraph((SubParagraph) mifObject);
    }

    private SubParagraph getSubParagraph() {
        return _subParagraph;
    }

    private void setSubParagraph(SubParagraph subParagraph) {
        _subParagraph = subParagraph;
    }
}
