package org.brarimex.filters3.extractor.htmllexer.htmllexer;

/**
 * Character data between markup, as in the source (entities are not decoded).
 */
public class Text extends Node
{
    private String m_text;

    /**
     * Kept as written, entities included, so toHtml gives back the source text.
     */
    public Text(String text)
    {
        m_text = text;
    }

    public String getText()
    {
        return m_text;
    }

    @Override
    public String toHtml(boolean verbatim)
    {
        return m_text;
    }
}
