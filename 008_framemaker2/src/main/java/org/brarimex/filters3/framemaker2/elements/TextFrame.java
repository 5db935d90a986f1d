/*
 * Refers to a text frame by id, rendering it as a TextRectID element; it is never offered for
 * extraction.
 */
package org.brarimex.filters3.framemaker2.elements;

import org.brarimex.filters3.extraction.ExtractionSupport;

public class TextFrame implements MifObject {

	private String _id;

	public TextFrame(String id) {
		_id = id;
	}

	public String getId() {
		return _id;
	}

	@Override
	public MifObjectType getObjectType() {
		return MifObjectType.TEXT_FRAME;
	}

	@Override
	public String getStringRepresentation() {
		StringBuilder sb = new StringBuilder();
		sb.append("<").append("TextRectID").append(" ").append(getId()).append(">");

		return sb.toString();
	}

	@Override
	public boolean isExtractable(ExtractionSupport extractionSupport) {
		return false;
	}
}
