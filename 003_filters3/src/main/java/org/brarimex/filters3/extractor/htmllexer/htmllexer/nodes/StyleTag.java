package org.brarimex.filters3.extractor.htmllexer.htmllexer.nodes;

import java.util.List;

import org.brarimex.filters3.extractor.htmllexer.htmllexer.Attribute;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.Tag;

/**
 * A &lt;style&gt; start tag with the style sheet up to its end tag. getAttributesEx holds the start tag
 * alone; toHtml gives the whole element, start tag, style sheet and end tag.
 */
public class StyleTag extends Tag
{
    private String m_code;

    private Tag m_endTag;

    /**
     * endTag must not be null, because toHtml calls it. Pass a virtual tag when the page has none.
     */
    public StyleTag(List<Attribute> attributes, String code, Tag endTag)
    {
        super(attributes);
        m_code = code;
        m_endTag = endTag;
    }

    public String getStyleCode()
    {
        return m_code;
    }

    /**
     * The end tag; a tag without source (zero width) when the page has none.
     */
    public Tag getEndTag()
    {
        return m_endTag;
    }

    @Override
    public String toHtml(boolean verbatim)
    {
        // Start tag, style sheet and end tag in this order give the element's text. A virtual end
        // tag adds nothing.
        return super.toHtml(verbatim) + m_code + m_endTag.toHtml(verbatim);
    }
}
