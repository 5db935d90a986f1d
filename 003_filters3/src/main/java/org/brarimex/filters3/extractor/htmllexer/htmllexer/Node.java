package org.brarimex.filters3.extractor.htmllexer.htmllexer;

/**
 * A piece of the page as the lexer cut it: its source span (character offsets, end exclusive) and
 * the zero-based line and column where it starts and ends.
 */
public abstract class Node
{
    /**
     * Offsets into the page text. A node from 10 to 14 covers 4 characters.
     */
    private int m_startPosition;

    private int m_endPosition;

    private int m_startLine;

    private int m_startColumn;

    private int m_endLine;

    private int m_endColumn;

    /**
     * Sets the span; lines and columns are zero-based.
     */
    public void setPosition(int start, int end, int startLine, int startColumn, int endLine, int endColumn)
    {
        // Nothing is checked here. End is taken to be at or after start, and the lines and columns
        // to match the offsets.
        m_startPosition = start;
        m_endPosition = end;
        m_startLine = startLine;
        m_startColumn = startColumn;
        m_endLine = endLine;
        m_endColumn = endColumn;
    }

    /**
     * The node as HTML. The lexer keeps every node's source text, so with verbatim true (and
     * false, as no node is rebuilt) this is the text the node was cut from.
     */
    public abstract String toHtml(boolean verbatim);

    public int getStartPosition()
    {
        return m_startPosition;
    }

    public int getEndPosition()
    {
        return m_endPosition;
    }

    public int getStartingLineNumber()
    {
        return m_startLine;
    }

    public int getStartingColumnNumber()
    {
        return m_startColumn;
    }

    public int getEndingLineNumber()
    {
        return m_endLine;
    }

    public int getEndingColumnNumber()
    {
        return m_endColumn;
    }

    @Override
    public String toString()
    {
        return toHtml(true);
    }
}
