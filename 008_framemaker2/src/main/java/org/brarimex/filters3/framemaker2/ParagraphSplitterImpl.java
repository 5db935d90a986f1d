/*
 * Splits a paragraph into sub-paragraphs at hard-return objects, and the hard return stays as the
 * last object of the piece it ends; the hard-return test comes from AbstractParagraphSplitter.
 */
package org.brarimex.filters3.framemaker2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.brarimex.filters3.framemaker2.elements.MifObject;
import org.brarimex.filters3.framemaker2.elements.Paragraph;
import org.brarimex.filters3.framemaker2.elements.SubParagraph;

public class ParagraphSplitterImpl extends AbstractParagraphSplitter {

    @Override
    public boolean isSplittable(Paragraph paragraph) {
        // look if the paragraph contains at least one hard return
        Iterator<MifObject> contentIterator = paragraph.createParagraphContentIterator();
        // Returns true at the first hard return, and false for an empty paragraph.
        while (contentIterator.hasNext()) {
            MifObject mifObject = contentIterator.next();
            if (isHardReturnChar(mifObject)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<SubParagraph> split(Paragraph paragraph) {
        // The paragraph's own sub-paragraph list is cleared and refilled, so a repeat split
        // replaces earlier results and the caller gets that same list.
        List<SubParagraph> subParagraphs = paragraph.getSubParagraphs();
        subParagraphs.clear();
        Iterator<MifObject> iterator = paragraph.createParagraphContentIterator();
        List<MifObject> subParagraphContent = new ArrayList<MifObject>();
        SubParagraph subParagraph = null;
        MifObject mifObject = null;
        while (iterator.hasNext()) {
            mifObject = iterator.next();
            subParagraphContent.add(mifObject);
            if (isHardReturnChar(mifObject)) {
                subParagraph = createSubParagraph(subParagraphContent, paragraph);
                subParagraphs.add(subParagraph);
                subParagraphContent.clear();
            }
        }
        // Content after the last hard return becomes the final piece. A trailing hard return also
        // adds an empty piece; for example, [a, HR, b, HR] gives [a, HR], [b, HR], [].
        if (!subParagraphContent.isEmpty() || isHardReturnChar(mifObject)) {
            subParagraph = createSubParagraph(subParagraphContent, paragraph);
            subParagraphs.add(subParagraph);
            subParagraphContent.clear();
        }
        // Flags the last piece created; the value stays null only if no piece was built.
        if (subParagraph != null) {
            subParagraph.setLast(true);
        }
        return subParagraphs;
    }
}
