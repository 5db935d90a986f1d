/*
 * Adapts tag generation to XML. Tag names are case-sensitive, a tag's type is its own name (or
 * "unknown" when the name is null), tags are never erasable, and no equivalent text is derived
 * from the name. The constructor copies an existing context through the superclass.
 */
package org.brarimex.filters3.extractor.xml2;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.common.TagGenerationContext;

public class XmlTagGenerationContext extends TagGenerationContext {

	public XmlTagGenerationContext(final TagGenerationContext other) {
		super(other);
	}

	@Override
	protected boolean isTagNamesCaseSensitive() {
		return true;
	}

	@Override
	protected String getTypeFromTagname(final String tagName,
			final boolean hasAttributes) {
		return StringUtils.defaultString(tagName, "unknown");
	}

	@Override
	protected Boolean getEraseableFromTagname(final String tagName,
			final boolean hasAttributes) {
		return Boolean.FALSE;
	}

	@Override
	protected String getEquivTextFromTagname(final String tagName) {
		return null;
	}

}
