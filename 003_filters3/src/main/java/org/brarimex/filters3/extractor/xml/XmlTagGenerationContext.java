package org.brarimex.filters3.extractor.xml;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.common.TagGenerationContext;

/**
 * XML Tag generation context: the tag names are case sensitive, there is no
 * specific symbol table.
 *
 */
@Deprecated
public class XmlTagGenerationContext extends TagGenerationContext {

    public XmlTagGenerationContext(final TagGenerationContext other) {
        super(other);
    }

    /*
     * (non-Javadoc)
     *
     * @see org.brarimex.filters3.common.TagGenerationContext#isTagNamesCaseSensitive()
     */
    @Override
    protected boolean isTagNamesCaseSensitive() {
        // XML element names are case sensitive, unlike in HTML contexts.
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.brarimex.filters3.common.TagGenerationContext#getTypeFromTagname(java.lang.String, boolean)
     */
    @Override
    protected String getTypeFromTagname(final String tagName,
                                        final boolean hasAttributes) {
        // The tag name itself is used as the type. A null name becomes "unknown".
        return StringUtils.defaultString(tagName, "unknown");
    }

    /*
     * (non-Javadoc)
     *
     * @see org.brarimex.filters3.common.TagGenerationContext#getEraseableFromTagname(java.lang.String, boolean)
     */
    @Override
    protected Boolean getEraseableFromTagname(String tagName,
                                              boolean hasAttributes) {
        // In this context no XML tag is ever treated as erasable on its name alone.
        return Boolean.FALSE;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.brarimex.filters3.common.TagGenerationContext#getEquivTextFromTagname(java.lang.String)
     */
    @Override
    protected String getEquivTextFromTagname(final String tagName) {
        return null;
    }

}
