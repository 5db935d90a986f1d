package org.brarimex.filters3.extractor.htmllexer.htmllexer.nodes;

import org.brarimex.filters3.extractor.htmllexer.htmllexer.Node;

/**
 * A declaration, "&lt;!" to "&gt;" (DOCTYPE, conditional comment markers such as &lt;![endif]&gt;, CDATA). The source text is kept whole.
 */
public class DoctypeTag extends Node
{
    private String m_html;

    /**
     * The whole declaration, "<!" and ">" included; toHtml returns it unchanged.
     */
    public DoctypeTag(String html)
    {
        m_html = html;
    }

    @Override
    public String toHtml(boolean verbatim)
    {
        return m_html;
    }
}
