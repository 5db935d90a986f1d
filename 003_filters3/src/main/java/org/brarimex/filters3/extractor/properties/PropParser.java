package org.brarimex.filters3.extractor.properties;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;

import org.brarimex.filters3.common.ExtractorException;

/**
 * A PropToken returned by this class may be either :
 * 1. A comment line : (starting with '#' or '!'),
 * terminated with '\n' or '\r'
 * 2. a blank line
 * 3. a property key, the separator following it, or the raw value,
 * which is terminated by a <LF> or a <CR> or the end of file
 */

public class PropParser
{

    private int m_parserState;

    private Reader m_inputReader;
    private LineNumberReader m_lineInputReader;
    private char m_chNextChar;



    // When true, spaces and tabs following a line continuation are dropped
    // from the value
    private boolean continuationDropSpace = false;

    protected PropToken m_curToken;


    /**
     * The first character is read ahead here, so getPreviewChar is valid before the first
     * getNextChar call. Any failure while reading it leaves the same end marker as an empty input.
     */
    public PropParser(Reader p_InputReader)
    {
        m_parserState = 0;

        try
        {
            this.m_inputReader = p_InputReader;
            m_lineInputReader = new LineNumberReader(m_inputReader);

            int nNextChar = m_lineInputReader.read();
            m_chNextChar = (char) nNextChar;
        }
        catch (Exception e)
        {
            m_chNextChar = (char) -1;
        }
    }

    /**
     * Returns input current character and increments index to the next char
     *
     * @return
     * @throws PropEOFexception
     */
    protected char getNextChar() throws PropEOFexception
    {

        // (char) -1 is 0xFFFF, the marker set by the constructor when the first read failed; it
        // ends parsing at once.
        if (m_chNextChar == (char) -1)
            throw new PropEOFexception();

        char chCurrentChar = m_chNextChar;

        // '\0' marks that the reader returned -1. A literal NUL in the input therefore also ends
        // parsing.
        if (m_chNextChar == '\0')
            throw new PropEOFexception();

        try
        {
            int nNextChar = m_lineInputReader.read();
            m_chNextChar = nNextChar == -1 ? '\0' : (char) nNextChar;
        }
        catch (IOException e)
        {
            throw new PropEOFexception();
        }

        return chCurrentChar;
    }

    /**
     * Same as getNextChar but appends the parsed chars to the current token content
     * @return
     * @throws PropEOFexception
     */
    protected char getNextParsedChar() throws PropEOFexception
    {
        char chCurrentChar = getNextChar();
        m_curToken.m_strContent += chCurrentChar;

        // A line end followed by another line end is consumed as one unit, so "\r\n" stays in a
        // single token. This also joins "\n\n", so a blank line can be swallowed with the
        // preceding line end.
        if ((chCurrentChar == '\n' || chCurrentChar == '\r')
                && (getPreviewChar() == '\n' || getPreviewChar() == '\r'))
        {
            chCurrentChar = getNextChar();
            m_curToken.m_strContent += chCurrentChar;
        }

        // Takes care of escaped chars other than CR/LF
        if (chCurrentChar == '\\' && getPreviewChar() != '\n'
            && getPreviewChar() != '\r')
        {
            chCurrentChar = getNextChar();
            m_curToken.m_strContent += chCurrentChar;
        }

        return chCurrentChar;
    }

    /**
     * The parser state picks the next token kind. The order is key (6), separator (7 or 8), then
     * raw value (2), which resets the state to 0.
     */
    public PropToken getNextToken() throws ExtractorException
    {
        try
        {
            // 6: after a property key, 7: after the separator
            if (m_parserState == 6)
            {
                m_curToken = new PropToken();
                parseTerminator();
            }
            else if (m_parserState == 7)
            {
                m_curToken = new PropToken();
                parseRawValue();
            }
            else
            {
                m_curToken = new PropToken();
                parseNormal();
            }
        }
        catch (PropEOFexception e)
        {
            // EOF hit before the token got a type: report end of file
            if (m_curToken.m_nType == 0)
            {
                m_curToken.m_nType = 4;
                m_curToken.m_strContent = "";
            }
        }

        return m_curToken;
    }

    protected char getPreviewChar()
    {
        return m_chNextChar;
    }

    /**
     * Tells whether we have a blank line, a comment line or a property key.
     */
    private void parseNormal() throws PropEOFexception
    {
        // Reading goes through getNextParsedChar, so the first character is already part of the
        // token content.
        char chCurrentChar = getNextParsedChar();
        char chPreviewChar = getPreviewChar();

        // Whitespace, or a backslash followed by a line end
        if (Character.isWhitespace(chCurrentChar)
            || (chCurrentChar == '\\' && (chPreviewChar == '\n' || chPreviewChar == '\r')))
        {

            // blank line
            m_parserState = 5;
            m_curToken.m_nType = 5;

            // This appends the backslash a second time, because getNextParsedChar already added
            // it.
            if (chCurrentChar == '\\')
                m_curToken.m_strContent += chCurrentChar;

            while (Character.isWhitespace(getPreviewChar())) // in order to treat
                getNextParsedChar(); // case when blank line

            m_curToken.m_nInputLineNumber = m_lineInputReader.getLineNumber();
        }
        else if (chCurrentChar == '#' || chCurrentChar == '!')
        {
            // comment line
            m_parserState = 3;
            m_curToken.m_nType = 3;

            // Eat comment content until we hit a newline
            while (getPreviewChar() != '\r' && getPreviewChar() != '\n')
                getNextParsedChar();

            m_curToken.m_nInputLineNumber = m_lineInputReader.getLineNumber();
        }
        else
        // this is a property key
        {
            m_curToken.m_nType = 6;
            m_parserState = 6;

            // The key runs until an unescaped ':', '=' or whitespace (which includes the line
            // end).
            while (getPreviewChar() != ':' && getPreviewChar() != '='
                && !Character.isWhitespace(getPreviewChar()))
                getNextParsedChar();

            m_curToken.m_nInputLineNumber = m_lineInputReader.getLineNumber();
        }
    }

    /**
     * Parses the raw value up to the end of the line, following line
     * continuations. Spaces and tabs just after a continuation are kept or
     * dropped depending on continuationDropSpace.
     */
    private void parseRawValue() throws PropEOFexception, ExtractorException
    {
        StringBuffer tmp = new StringBuffer();
        m_curToken.m_nType = 2;
        // The state goes back to 0 at once, so the next call starts a new line even if end of file
        // is hit here.
        m_parserState = 0;

        try
        {
            while (true)
            {
                char chCurrentChar = getNextChar();
                if (chCurrentChar == '\\'
                    && (getPreviewChar() == '\r' || getPreviewChar() == '\n'))
                {

                    // keep the backslash and the line end
                    tmp.append(chCurrentChar);
                    // A continuation may end with "\r", "\n" or "\r\n"; all of these chars are
                    // kept in the value.
                    if (getPreviewChar() == '\r')
                    {
                        tmp.append(getNextChar());
                        if (getPreviewChar() == '\n')
                            tmp.append(getNextChar());
                    }
                    else
                    {
                        tmp.append(getNextChar());
                    }

                    // Now as we consumed more chars we have to test if those
                    // are whitespaces.
                    while (getPreviewChar() == ' ' || getPreviewChar() == '\t')
                    {
                        if (continuationDropSpace)
                        {
                            // drop the char
                            getNextChar();
                        }
                        else
                        {
                            // keep the char
                            tmp.append(getNextChar());
                        }
                    }
                }
                else
                {
                    tmp.append(chCurrentChar);
                    // An escaped character is taken with its backslash, so an escaped backslash at
                    // the end of a line is no continuation.
                    if (chCurrentChar == '\\')
                        tmp.append(getNextChar());
                }

                // Break when we hit a newline
                if (getPreviewChar() == '\r' || getPreviewChar() == '\n')
                    break;
            }
            m_curToken.m_nInputLineNumber = m_lineInputReader.getLineNumber();
            m_curToken.m_strContent = tmp.toString();
        }
        catch (PropEOFexception ex)
        {
            // Nothing was read before end of file, so the token reports end of file instead of an
            // empty value.
            if (tmp.length() == 0)
            {
                m_parserState = 4;
                m_curToken.m_nType = 4;
            }
            else
            {
                m_curToken.m_strContent = tmp.toString();
            }
            m_curToken.m_nInputLineNumber = m_lineInputReader.getLineNumber();
        }
    }

    /**
     * Parses the separator between a property key and its value
     */
    private void parseTerminator() throws PropEOFexception
    {
        m_parserState = 7;
        m_curToken.m_nType = 7;
        // Type 7 is the separator; it becomes 8 when a line end is reached, meaning the property
        // has no value. State 8 makes the next call use parseNormal.
        char chResult = getNextParsedChar();

        // Key directly followed by the end of line: no value
        if (chResult == '\r' || chResult == '\n'
            || getPreviewChar() == '\r' || getPreviewChar() == '\n')
        {
            // The separator char was not itself a line end, so the line end after it is also
            // consumed into this token.
            if (chResult != '\r' && chResult != '\n')
                chResult = getNextParsedChar();

            // end of line read
            m_parserState = 8;
            m_curToken.m_nType = 8;
            m_curToken.m_nInputLineNumber = m_lineInputReader.getLineNumber();
            return;
        }

        // This consumes whitespace before the separator char and then whitespace after it. For
        // "key = value", the token content is " = ".
        if (Character.isWhitespace(getPreviewChar()))
        {
            chResult = getNextParsedChar();

            while (Character.isWhitespace(getPreviewChar())
                && getPreviewChar() != '\r' && getPreviewChar() != '\n')
                chResult = getNextParsedChar();
        }

        if (getPreviewChar() == ':' || getPreviewChar() == '=')
        {
            chResult = getNextParsedChar();

            while (Character.isWhitespace(getPreviewChar())
                && getPreviewChar() != '\r' && getPreviewChar() != '\n')
                chResult = getNextParsedChar();
        }

        // The whitespace loops stop at the line end; it is consumed here, so the value is empty.
        if (getPreviewChar() == '\r' || getPreviewChar() == '\n')
            chResult = getNextParsedChar();

        if (chResult == '\r' || chResult == '\n')
        {
            m_parserState = 8;
            m_curToken.m_nType = 8;
        }

        // Storing the line number attached to the raw value which may spans
        // on several lines
        m_curToken.m_nInputLineNumber = m_lineInputReader.getLineNumber();
    }

}
