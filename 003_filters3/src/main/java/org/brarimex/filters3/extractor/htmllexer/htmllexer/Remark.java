package org.brarimex.filters3.extractor.htmllexer.htmllexer;

/**
 * A comment, "&lt;!--" to "--&gt;"; the text is kept whole, delimiters included.
 */
public class Remark extends Node
{
    private String m_html;

    /**
     * Pass the whole comment with its delimiters; toHtml returns it unchanged.
     */
    public Remark(String html)
    {
        m_html = html;
    }

    @Override
    public String toHtml(boolean verbatim)
    {
        return m_html;
    }
}
