package org.brarimex.filters3.extractor.plaintext;

import java.io.EOFException;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;

import org.brarimex.filters3.common.ExtractorException;

/**
 * <code>Parser</code>
 */
public class Parser {
    private char m_nextChar;

    private LineNumberReader m_lineInputReader;

    /**
     * Create a new parser on this input.
     * 
     * @param p_inputReader
     *            the reader of the plain text input.
     */
    public Parser(Reader p_inputReader) {
        // We will read the file one unicode char at a time. Using one of the
        // java readers makes this easy.
        try {
            m_lineInputReader = new LineNumberReader(p_inputReader);
            m_nextChar = (char) m_lineInputReader.read();
        } catch (Exception ex) {
            m_nextChar = (char) -1;
        }
    }

    /**
     * Get the next character in the stream. This is a simple cover on the Java
     * reader's "read()" returns a unicode character encoded in the low-order 16
     * bits of the int return.
     * 
     * @return the character read.
     * @throws EOFException
     *             at the end of the input.
     */
    private char getNextChar() throws EOFException {
        // First check for EOF
        if (m_nextChar == '\uFFFF')
            throw new EOFException();

        // save char to return
        char currentChar = m_nextChar;

        // read in next char
        try {
            m_nextChar = (char) m_lineInputReader.read();
        } catch (IOException ex) {
            // Reader did not like that either...
            throw new EOFException();
        }

        // on to the caller now
        return currentChar;
    }

    private char getPreviewChar() {
        return m_nextChar;
    }

    /**
     * get the next token.
     * 
     * @return the token. The last token of a file will be of type 9.
     */
    public Token getNextToken() throws ExtractorException {
        Token token = new Token();

        try {
            while (true) {
                char nextChar = getNextChar();

                // add char to content
                token.content += nextChar;
                token.lineNumber = m_lineInputReader.getLineNumber();

                // check type of token we have
                Integer type = Token.getTokenType(nextChar);
                if (type != null) {
                    token.type = type; // that's the type
                    break; // done
                }

                // assume word
                token.type = 8;

                // check next, this might be the end (must continue on word
                // chars)
                type = Token.getTokenType(getPreviewChar());
                if (type != null) {
                    break; // done
                }

                // now we must have a word, keep it going
            }
        } catch (EOFException ex) {
            // at the end of the input: a token still without type becomes
            // the end of document
            if (token.type == 0) {
                token.type = 9;
                token.content = ""; // reset for later work // NOSONAR - Both
                                    // the content and the type are checked
                                    // later.
            }
        }
        return token;
    }
}
