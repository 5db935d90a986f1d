/*
 * Marks where conditional text ends. It carries no data, always writes "<Unconditional >" and is
 * never offered for extraction.
 */
package org.brarimex.filters3.framemaker2.elements;

import org.brarimex.filters3.extraction.ExtractionSupport;

public class ConditionalTextEnd implements MifObject {

	@Override
	public MifObjectType getObjectType() {
		return MifObjectType.CONDITIONAL_TEXT_END;
	}

	@Override
	public String getStringRepresentation() {
		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append('<').append("Unconditional").append(' ')
				.append('>');

		return stringBuilder.toString();
	}

	@Override
	public boolean isExtractable(ExtractionSupport extractionSupport) {
		return false;
	}

}
