/*
 * Represents a table anchor in paragraph content. It is written back as an ATbl tag holding its
 * id, and the table is never treated as extractable text here.
 */
package org.brarimex.filters3.framemaker2.elements;

import org.brarimex.filters3.extraction.ExtractionSupport;

public class AnchoredTable implements MifObject {

	private String _id;

	public AnchoredTable(String id) {
		_id = id;
	}

	public String getId() {
		return _id;
	}

	@Override
	public MifObjectType getObjectType() {
		return MifObjectType.ANCHORED_TABLE;
	}

	@Override
	public String getStringRepresentation() {
		StringBuilder stringBuilder = new StringBuilder();

		// The id is copied unchanged, so "12" becomes "<ATbl 12>".
		stringBuilder.append('<').append("ATbl").append(' ').append(getId())
				.append('>');

		return stringBuilder.toString();
	}

	@Override
	public boolean isExtractable(ExtractionSupport extractionSupport) {
		return false;
	}

}
