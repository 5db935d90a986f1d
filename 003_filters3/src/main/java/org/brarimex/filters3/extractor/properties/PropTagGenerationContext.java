/*
 * Configures tag generation for properties files by copying an existing context and answering each
 * tag-name query with a fixed result, whatever the tag name or attributes.
 */
package org.brarimex.filters3.extractor.properties;

import org.brarimex.filters3.common.TagGenerationContext;

public class PropTagGenerationContext extends TagGenerationContext
{

    public PropTagGenerationContext(TagGenerationContext other)
    {
        super(other);
    }

    @Override
    protected boolean isTagNamesCaseSensitive()
    {
        // Tag names are case sensitive.
        return true;
    }

    @Override
    protected String getTypeFromTagname(String tagName, boolean hasAttributes)
    {
        return "unknown";
    }

    @Override
    protected Boolean getEraseableFromTagname(String tagName,
            boolean hasAttributes)
    {
        // Autoboxed to Boolean.FALSE, so callers never receive null from this override.
        return false;
    }

    @Override
    protected String getEquivTextFromTagname(String tagName)
    {
        return null;
    }
}
