/*
 * Splits a character stream into VBToken objects, using a one-character lookahead held in
 * nextchar. getNextToken classifies each token by its first character: 1 for line breaks, 14 for
 * other whitespace, 3 for an apostrophe comment, 2 for a double-quoted string, 12 for an
 * identifier (11 for "return" in any case), 5 for '=', 13 for <, + and &, 6 to 9 for round and
 * square brackets, 15 for anything else and 10 for end of input. The character '\0' in nextchar
 * marks end of input, and getNextChar signals it with EOFException.
 */
package org.brarimex.filters3.extractor.vbscript;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;

public class Parser {
    private char nextchar;
    private Reader inputReader = null;

    public Parser(Reader reader) {
        try {
            inputReader = reader;
            // Primes the lookahead so that getPreviewChar is valid before the first token is
            // requested.
            int nFirstChar = inputReader.read();
            nextchar = (nFirstChar == -1 ? '\0' : (char)nFirstChar);
        }
        catch (Exception ex) {
            nextchar = '\uFFFF';
        }
    }

    /**
     * Returns the buffered character and refills the buffer from the reader. An IOException during
     * the refill is reported the same way as end of input.
     */
    protected char getNextChar() throws EOFException {
        char chCurrentChar = nextchar;
        if (nextchar == '\0') {
            // '\0' marks the end of input
            throw new EOFException();
        }
        try {
            int nNextChar = inputReader.read();
            nextchar = (nNextChar == -1 ? '\0' : (char)nNextChar);
        }
        catch (IOException ex) {
            throw new EOFException();
        }
        return (chCurrentChar);
    }

    /**
     * After the first character is appended, type is set to 15. The catch therefore converts the
     * token to end of input only when that very first read fails; a token cut short later by end
     * of input keeps its partial content and its type.
     */
    public VBToken getNextToken() {
        VBToken result = new VBToken();
        try {
            char chCurrentChar = getNextChar();
            result.content.append(chCurrentChar);
            result.type = 15;

            if ((chCurrentChar == '\r') || (chCurrentChar == '\n')) {
                result.type = 1;
                // Consecutive CR and LF characters merge into one token, so "\r\n\r\n" is a single
                // type-1 token.
                while (getPreviewChar() == '\r' || getPreviewChar() == '\n') {
                    result.content.append(getNextChar());
                }
            }
            else if (Character.isWhitespace(chCurrentChar)) {
                result.type = 14;
                // Runs of spaces and tabs stop before any line break, so line breaks always get
                // their own type-1 token.
                while (Character.isWhitespace(getPreviewChar()) && getPreviewChar() != '\r' && getPreviewChar() != '\n') {
                    result.content.append(getNextChar());
                }
            }
            else if (chCurrentChar == '\'') {
                result.type = 3;
                // The comment runs up to, but not including, the line break; at end of input the
                // EOFException ends it with the content read so far.
                while (getPreviewChar() != '\r' && getPreviewChar() != '\n') {
                    result.content.append(getNextChar());
                }
            }
            else if (chCurrentChar == '"')
            {
                // The partly filled result is discarded; readString builds a new token that starts
                // from the opening quote.
                result = readString(chCurrentChar);
            }
            else if (Character.isJavaIdentifierStart(chCurrentChar)) {
                result.type = 12;
                // Identifiers follow Java identifier rules, so "Return" and "RETURN" also become
                // type 11.
                while (Character.isJavaIdentifierPart(getPreviewChar())) {
                    result.content.append(getNextChar());
                }
                if (result.content.toString().equalsIgnoreCase("return")) {
                    result.type = 11;
                }
            }
            else if (chCurrentChar == '=') {
                result.type = 5;
            }
            else if (chCurrentChar == '<') {
                if (getPreviewChar() != '>') {
                    result.type = 13;
                }
                else {
                    result.type = 13;
                }
            }
            else if (chCurrentChar == '+' || chCurrentChar == '&') {
                result.type = 13;
            }
            else {
                switch (chCurrentChar) {
                    case '(':
                        result.type = 6;
                        break;
                    case ')':
                        result.type = 7;
                        break;
                    case '[':
                        result.type = 8;
                        break;
                    case ']':
                        result.type = 9;
                        break;
                    default:
                        result.type = 15;
                }
            }
        }
        catch (EOFException ex) {
            // Nothing read yet: report the end of input
            if (result.type == 0) {
                result.type = 10;
                result.content.setLength(0);
            }
        }
        return (result);
    }

    protected char getPreviewChar() {
        return nextchar;
    }

    /**
     * Reads until the lookahead equals the delimiter and then consumes it, so line breaks inside a
     * string do not end it. A doubled quote such as "a""b" comes out as two string tokens, "a" and
     * "b". At end of input the token keeps type 2 but has no closing quote.
     */
    protected VBToken readString(char delimiter) throws EOFException {
        VBToken result = new VBToken();
        try {
            result.type = 2;
            result.content.append(delimiter);
            while (getPreviewChar() != delimiter) {
                result.content.append(getNextChar());
            }
            result.content.append(getNextChar());
        }
        catch (EOFException ex) {
            // Unterminated string: return what was read so far.
        }
        return (result);
    }
}
