/*
 * Configures tag generation for regexp extraction: tag names compare case-sensitively, every tag
 * gets type "unknown", none is erasable, and no equivalent text is supplied.
 */
package org.brarimex.filters3.extractor.regexp;

import org.brarimex.filters3.common.TagGenerationContext;

public class RegexpTagGenerationContext extends TagGenerationContext {
    
    /**
     * Delegates to the superclass constructor that takes an existing context.
     */
    public RegexpTagGenerationContext(TagGenerationContext other) {
        super(other);
    }
    
    @Override
    protected boolean isTagNamesCaseSensitive() {
        return true;
    }
    
    @Override
    protected String getTypeFromTagname(String tagName, boolean hasAttributes) {
        return "unknown";
    }
    
    @Override
    protected Boolean getEraseableFromTagname(String tagName, boolean hasAttributes) {
        return false;
    }

    @Override
    protected String getEquivTextFromTagname(String tagName) {
        return null;
    }
}
