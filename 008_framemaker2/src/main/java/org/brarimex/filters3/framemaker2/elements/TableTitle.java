/*
 * Holds the paragraphs of a table title, in the order they were added; only same-package code can
 * create one or add paragraphs.
 */
package org.brarimex.filters3.framemaker2.elements;

import java.util.ArrayList;
import java.util.List;

public class TableTitle {

	private List<Paragraph> _paragraphs = new ArrayList<Paragraph>();

	TableTitle() {
	}

	public List<Paragraph> getParagraphs() {
		return _paragraphs;
	}

	void addParagraph(Paragraph paragraph) {
		getParagraphs().add(paragraph);
	}
}
