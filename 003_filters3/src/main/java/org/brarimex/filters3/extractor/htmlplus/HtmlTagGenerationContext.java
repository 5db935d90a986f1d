/*
 * Describes HTML tags for tag generation: tag names are case-insensitive, and tag names map to
 * types, eraseability and equivalent text.
 */
package org.brarimex.filters3.extractor.htmlplus;

import org.brarimex.filters3.common.TagGenerationContext;

public class HtmlTagGenerationContext extends TagGenerationContext
{
    public HtmlTagGenerationContext(TagGenerationContext parent)
    {
        super(parent);
    }

    protected boolean isTagNamesCaseSensitive()
    {
        // HTML considers tag names to be case insensitive
        return false;
    }

    /**
     * b/strong, i/em and u map to bold, italic and ulined, and take the x- form when they have
     * attributes, so b with attributes gives x-bold. Names are matched exactly as passed, and any
     * unlisted name becomes x- plus the name, so span gives x-span.
     */
    protected String getTypeFromTagname(String tagname, boolean hasAttributes)
    {
        if (tagname.equals("b") || tagname.equals("strong"))
        {
            return (hasAttributes ? "x-bold" : "bold");
        }
        else if (tagname.equals("i") || tagname.equals("em"))
        {
            return (hasAttributes ? "x-italic" : "italic");
        }
        else if (tagname.equals("u"))
        {
            return (hasAttributes ? "x-ulined" : "ulined");
        }
        else if (tagname.equals("a"))
        {
            return "link";
        }
        else if (tagname.equals("strike"))
        {
            return "x-strike";
        }
        else if (tagname.equals("sub"))
        {
            return "x-sub";
        }
        else if (tagname.equals("sup"))
        {
            return "x-super";
        }
        else if (tagname.equals("font"))
        {
            return "font";
        }
        else
        {
            return "x-" + tagname;
        }
    }

    /**
     * Only b, strong, i, em and u give an answer: eraseable when they have no attributes and not
     * eraseable when they do. All other tags get null.
     */
    protected Boolean getEraseableFromTagname(String tagname, boolean hasAttributes)
    {
        if (tagname.equals("b") || tagname.equals("strong") ||
            tagname.equals("i") || tagname.equals("em") ||
            tagname.equals("u")
           )
        {
            return (hasAttributes ? Boolean.FALSE : Boolean.TRUE);
        }
        else
        {
            return null;
        }
    }

    /**
     * br stands for a single space; every other tag gets null.
     */
    protected String getEquivTextFromTagname(String tagname)
    {
        if (tagname.equals("br"))
        {
            return " ";
        }
        else
        {
            return null;
        }
    }
}
