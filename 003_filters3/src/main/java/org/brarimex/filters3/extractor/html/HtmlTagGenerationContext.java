package org.brarimex.filters3.extractor.html;

import org.brarimex.filters3.common.TagGenerationContext;

/**
 * Maps HTML tag names to generic tag types, erasability and equivalent text.
 */
public class HtmlTagGenerationContext extends TagGenerationContext
{
    /**
     * Creates tag generation context that will be use as default values for
     * new nested element context
     * 
     * @param other
     */
    public HtmlTagGenerationContext(TagGenerationContext other)
    {
        super(other);
    }

    @Override
    protected boolean isTagNamesCaseSensitive()
    {
        // HTML tag names are not case sensitive. The name checks below are written in lower case
        // only.
        return false;
    }

    @Override
    protected String getTypeFromTagname(String tagName,
            boolean hasAttributes)
    {
        if (tagName.equals("b") || tagName.equals("strong"))
        {
            return "bold";
        }
        if (tagName.equals("i") || tagName.equals("em"))
        {
            return "italic";
        }
        if (tagName.equals("u"))
        {
            return "ulined";
        }
        if (tagName.equals("a"))
        {
            return "link";
        }
        if (tagName.equals("strike"))
        {
            return "x-strike";
        }
        if (tagName.equals("sub"))
        {
            return "x-sub";
        }
        if (tagName.equals("sup"))
        {
            return "x-super";
        }
        if (tagName.equals("font"))
        {
            return "font";
        }
        // Any tag not listed gets an "x-" prefix. For example, "span" becomes "x-span".
        return "x-" + tagName;
    }

    @Override
    protected Boolean getEraseableFromTagname(String tagName,
            boolean hasAttributes)
    {

        // Plain b/strong, i/em and u tags are erasable only when they have no attributes. Every
        // other tag returns null.
        if (tagName.equals("b") || tagName.equals("strong"))
        {
            return !hasAttributes;
        }

        if (tagName.equals("i") || tagName.equals("em"))
        {
            return !hasAttributes;
        }

        if (tagName.equals("u"))
        {
            return !hasAttributes;
        }

        return null;
    }

    @Override
    protected String getEquivTextFromTagname(String tagName)
    {
        // under html, if you have <BR>, you don't need to code a
        // space after that inside the contents of the segment.
        if (tagName.equals("br"))
        {
            // A BR stands for one space of equivalent text.
            return " "; //$NON-NLS-1$
        }

        return null;
    }
}
