package org.brarimex.filters3.extractor.htmllexer.htmllexer.nodes;

import org.brarimex.filters3.extractor.htmllexer.htmllexer.Node;

/**
 * A processing instruction, "&lt;?" to "&gt;" (an XML declaration, an Office smart tag namespace). The source text is kept whole.
 */
public class ProcessingInstructionTag extends Node
{
    private String m_html;

    public ProcessingInstructionTag(String html)
    {
        // Pass the text from "<?" to ">"; toHtml returns it as given, delimiters included.
        m_html = html;
    }

    @Override
    public String toHtml(boolean verbatim)
    {
        return m_html;
    }
}
