/*
 * Aligns a paragraph without filtering: the text inset and cross-reference iterators come straight
 * from the paragraph's own objects of each type. They are fetched through getParagraph, so the
 * paragraph must already be set when they are initialized.
 */
package org.brarimex.filters3.framemaker2.aligners.paragraph.impl;

import org.brarimex.filters3.framemaker2.aligners.paragraph.AbstractParagraphAligner;
import org.brarimex.filters3.framemaker2.elements.MifObjectType;

public class ParagraphAlignerImpl extends AbstractParagraphAligner {

    @Override
    protected void initTextInsetContentIterator() {
        initTextInsetContentIterator(
                getParagraph().getObjects(MifObjectType.TEXT_INSET_CONTENT).iterator());
    }

    @Override
    protected void initCrossReferenceContentIterator() {
        initCrossReferenceContentIterator(
                getParagraph().getObjects(MifObjectType.CROSS_REFERENCE_CONTENT).iterator());
    }
}
