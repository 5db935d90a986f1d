/*
 * A table cell holding its paragraphs in insertion order; only code in the same package can create
 * or fill it.
 */
package org.brarimex.filters3.framemaker2.elements;

import java.util.ArrayList;
import java.util.List;

public class Cell {

	private List<Paragraph> _paragraphs;

	Cell() {
		_paragraphs = new ArrayList<>();
	}

	public List<Paragraph> getParagraphs() {
		return _paragraphs;
	}

	void addParagraph(Paragraph paragraph) {
		getParagraphs().add(paragraph);
	}

}
