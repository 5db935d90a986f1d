/*
 * Groups the objects that make up an inset's content and renders them as one block. The content is
 * never extractable as a whole.
 */
package org.brarimex.filters3.framemaker2.elements;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.filters3.extraction.ExtractionSupport;

public class TextInsetContent implements MifObject {

	private List<MifObject> _content = new ArrayList<MifObject>();

	public void addObject(MifObject obj) {
		getContent().add(obj);
	}

	public void addObjects(List<MifObject> objects) {
		getContent().addAll(objects);
	}

	/**
	 * Returns the live list, so callers can change the content directly.
	 */
	public List<MifObject> getContent() {
		return _content;
	}

	@Override
	public MifObjectType getObjectType() {
		return MifObjectType.TEXT_INSET_CONTENT;
	}

	@Override
	public String getStringRepresentation() {
		StringBuilder sb = new StringBuilder();
		List<MifObject> content = getContent();
		int size = content.size();

		// Representations are joined with newlines and no trailing newline; empty content gives an
		// empty string.
		if (size > 0) {
			for (int i = 0; i < size - 1; i++) {
				sb.append(content.get(i).getStringRepresentation()).append("\n");
			}

			sb.append(content.get(size - 1).getStringRepresentation());
		}

		return sb.toString();
	}

	@Override
	public boolean isExtractable(ExtractionSupport extractionSupport) {
		return false;
	}
}
