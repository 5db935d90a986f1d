package org.brarimex.filters3.extractor.plaintext;

/**
 * A piece of plain text read by Parser: a word (type 8), a line feed (type 2), one other
 * white-space character (type 1) or the end of the document (type 9).
 */
public class Token {
    public int type = 0;

    public String content = "";

    public int lineNumber = 0;

    /** LEADING, EMBEDDED or TRAILING of TmxTagGenerator, set by applyRules */
    public int m_pos = 0;

    public Token() {
    }

    public Token(int type, String content) {
        this.type = type;
        this.content = content;
    }

    /**
     * @return the type of a token made of this character alone, or null for a word character
     */
    public static Integer getTokenType(char ch) {
        // Checked before isWhitespace, which is also true for '\n', so a line feed gets its own
        // type.
        if (ch == '\n') {
            return 2;
        }
        // Character.isWhitespace is false for the no-break space U+00A0, so it is added here to
        // count as white space.
        if (Character.isWhitespace(ch) || ch == '\u00A0') {
            return 1;
        }
        return null;
    }
}
