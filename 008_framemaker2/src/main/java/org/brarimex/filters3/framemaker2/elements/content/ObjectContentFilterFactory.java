/*
 * Builds content filters. The only one offered uses TEXT and CHAR objects as the anchors of a
 * paragraph, so anything before the first or after the last such object falls outside the main
 * part.
 */
package org.brarimex.filters3.framemaker2.elements.content;

import java.util.Set;

import org.brarimex.filters3.framemaker2.elements.MifObjectType;
import org.brarimex.filters3.framemaker2.elements.content.filter.ObjectContentFilter;
import org.brarimex.filters3.framemaker2.elements.content.filter.impl.ObjectContentFilterImpl;

public class ObjectContentFilterFactory {

	private static final Set<MifObjectType> PARAGRAPH_REQUIRED_OBJECTS = Set.of(MifObjectType.TEXT,
			MifObjectType.CHAR);

	public static ObjectContentFilter createParagraphContentFilter() {
		return new ObjectContentFilterImpl(PARAGRAPH_REQUIRED_OBJECTS);
	}

}
