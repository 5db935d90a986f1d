/*
 * Marks the end of a cross-reference's content. It has no state, always writes "<XRefEnd >" and
 * never counts as extractable.
 */
package org.brarimex.filters3.framemaker2.elements;

import org.brarimex.filters3.extraction.ExtractionSupport;

public class CrossReferenceEnd implements MifObject {

	@Override
	public MifObjectType getObjectType() {
		return MifObjectType.CROSS_REFERENCE_END;
	}

	@Override
	public String getStringRepresentation() {
		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append('<').append("XRefEnd").append(' ').append('>');

		return stringBuilder.toString();
	}

	@Override
	public boolean isExtractable(ExtractionSupport extractionSupport) {
		return false;
	}

}
