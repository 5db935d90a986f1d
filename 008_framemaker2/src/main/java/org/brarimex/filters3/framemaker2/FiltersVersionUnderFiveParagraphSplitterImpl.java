/*
 * Splits a MIF paragraph into sub-paragraphs at each hard return character, keeping the hard
 * return at the end of the piece it closes; isSplittable tells callers whether such a split would
 * yield more than one piece.
 */
package org.brarimex.filters3.framemaker2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.brarimex.filters3.framemaker2.elements.MifObject;
import org.brarimex.filters3.framemaker2.elements.Paragraph;
import org.brarimex.filters3.framemaker2.elements.SubParagraph;

public class FiltersVersionUnderFiveParagraphSplitterImpl extends AbstractParagraphSplitter {

	@Override
	public boolean isSplittable(Paragraph paragraph) {
		// Return true if a HardReturnChar is followed by more content
		Iterator<MifObject> contentIterator = paragraph.createParagraphContentIterator();
		while (contentIterator.hasNext()) {
			MifObject mifContent = contentIterator.next();
			// A hard return only counts when something follows it: [text, HR, text] and [HR, HR]
			// are splittable, while [text, HR] is not.
			if (isHardReturnChar(mifContent) && contentIterator.hasNext()) {
				// if HardReturnChar is the last element, no splitting.
				return true;
			}
		}
		return false;
	}

	@Override
	public List<SubParagraph> split(Paragraph paragraph) {
		List<SubParagraph> subParagraphs = paragraph.getSubParagraphs();
		subParagraphs.clear();
		Iterator<MifObject> paragraphIter = paragraph.createParagraphContentIterator();
		List<MifObject> content = new ArrayList<MifObject>();
		SubParagraph subParagraph = null;
		while (paragraphIter.hasNext()) {
			MifObject mifContent = paragraphIter.next();
			content.add(mifContent);
			// Example: [t1, HR, t2] gives [t1, HR] and [t2], with [t2] marked last; an empty
			// paragraph gives an empty list and nothing is marked last.
			if (isHardReturnChar(mifContent)) {
				subParagraph = createSubParagraph(content, paragraph);
				subParagraphs.add(subParagraph);
				content.clear();
			}
		}
		if (!content.isEmpty()) {
			subParagraph = createSubParagraph(content, paragraph);
			subParagraphs.add(subParagraph);
			content.clear();
		}
		if (subParagraph != null) {
			subParagraph.setLast(true);
		}
		return subParagraphs;
	}

}
