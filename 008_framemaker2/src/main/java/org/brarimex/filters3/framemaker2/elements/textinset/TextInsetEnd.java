/*
 * Field-less marker object of type TEXT_INSET_END. It always renders as the single fixed tag
 * "<TextInsetEnd >" and is never extractable.
 */
package org.brarimex.filters3.framemaker2.elements.textinset;

import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.filters3.framemaker2.elements.MifObject;
import org.brarimex.filters3.framemaker2.elements.MifObjectType;

public class TextInsetEnd implements MifObject {

	@Override
	public MifObjectType getObjectType() {
		return MifObjectType.TEXT_INSET_END;
	}

	@Override
	public String getStringRepresentation() {
		StringBuilder stringBuilder = new StringBuilder();
		// The space before ">" comes from the shared pattern of tag name, then a space, then
		// content.
		stringBuilder.append("<").append("TextInsetEnd").append(" ").append(">");

		return stringBuilder.toString();
	}

	@Override
	public boolean isExtractable(ExtractionSupport extractionSupport) {
		return false;
	}

}
