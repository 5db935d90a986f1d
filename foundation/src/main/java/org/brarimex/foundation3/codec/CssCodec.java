package org.brarimex.foundation3.codec;

/**
 * CSS escapes: a backslash followed by 1 to 6 hex digits (and one optional white space) stands
 * for that code point, a backslash before a line end continues the line, and a backslash before
 * any other character stands for that character.
 */
public class CssCodec implements Codec {
    @Override
    public String decode(String text) {
        return decodeString(text);
    }

    /**
     * Removes the line continuations (a backslash before a line end) from a string token.
     */
    public static String cleanupStringToken(String s) {
        // For example "a\\\nb" becomes "ab".
        return s.replaceAll("\\\\(\r\n|\r|\n|\f)", "");
    }

    public static String decodeString(String s) {
        StringBuilder result = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char ch = s.charAt(i++);
            // A backslash at the very end is kept as written.
            if (ch != '\\' || i >= s.length()) {
                result.append(ch);
                continue;
            }
            int start = i;
            // At most six hex digits are read, so "\\0000411" gives "A" followed by "1".
            while (i < s.length() && i - start < 6 && Character.digit(s.charAt(i), 16) >= 0) {
                i++;
            }
            if (i > start) {
                // A value above 10FFFF makes appendCodePoint throw IllegalArgumentException.
                result.appendCodePoint(Integer.parseInt(s.substring(start, i), 16));
                // CRLF after a hex escape counts as one white space and is consumed, as a single
                // space or tab is, so "\\41 B" gives "AB".
                if (i < s.length() && s.charAt(i) == '\r' && i + 1 < s.length() && s.charAt(i + 1) == '\n') {
                    i += 2;
                } else if (i < s.length() && " \t\n\r\f".indexOf(s.charAt(i)) >= 0) {
                    i++;
                }
            } else {
                // An escaped line end is dropped. Any other escaped character stands for itself,
                // so "\\\"" gives "\"".
                char next = s.charAt(i++);
                if (next == '\r' && i < s.length() && s.charAt(i) == '\n') {
                    i++;
                } else if (next != '\n' && next != '\r' && next != '\f') {
                    result.append(next);
                }
            }
        }
        return result.toString();
    }
}
