package org.brarimex.filters3.extractor.htmllexer.htmllexer.nodes;

import org.brarimex.filters3.extractor.htmllexer.htmllexer.Node;

/**
 * A JSP or ASP code block, "&lt;%" to "%&gt;". The source text is kept whole.
 */
public class JspTag extends Node
{
    private String m_html;

    /**
     * Pass the block from "<%" to "%>"; toHtml returns it unchanged.
     */
    public JspTag(String html)
    {
        m_html = html;
    }

    @Override
    public String toHtml(boolean verbatim)
    {
        return m_html;
    }
}
