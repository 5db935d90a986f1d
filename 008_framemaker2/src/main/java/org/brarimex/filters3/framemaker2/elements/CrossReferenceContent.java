/*
 * Holds the sequence of objects that make up a cross-reference's displayed content. It writes them
 * as one text by joining their own representations with newlines, and it is never extractable.
 */
package org.brarimex.filters3.framemaker2.elements;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.filters3.extraction.ExtractionSupport;

public class CrossReferenceContent implements MifObject {

	private List<MifObject> _content;

	public CrossReferenceContent() {
		_content = new ArrayList<>();
	}

	public void addObject(MifObject mifObject) {
		getContent().add(mifObject);
	}

	public void addObjects(List<MifObject> mifObjects) {
		getContent().addAll(mifObjects);
	}

	public List<MifObject> getContent() {
		return _content;
	}

	@Override
	public MifObjectType getObjectType() {
		return MifObjectType.CROSS_REFERENCE_CONTENT;
	}

	@Override
	public String getStringRepresentation() {
		StringBuilder builder = new StringBuilder();

		List<MifObject> content = getContent();

		int contentSize = content.size();

		// The last item gets no trailing newline. Children "a", "b" and "c" give "a\nb\nc", one
		// child gives just its own text, and an empty list gives "".
		if (contentSize > 0) {
			int i = 0;

			for (; i < contentSize - 1; i++) {
				builder.append(content.get(i).getStringRepresentation()).append(
						'\n');
			}

			builder.append(content.get(i).getStringRepresentation());
		}

		return builder.toString();
	}

	@Override
	public boolean isExtractable(ExtractionSupport extractionSupport) {
		return false;
	}

}
