package org.brarimex.foundation3.codec;

/**
 * Values of Java .properties files: encode escapes backslashes, tab, line ends and form feed, and
 * the characters the target encoding cannot hold as Unicode escapes; decode reads the escapes the
 * way java.util.Properties.load does, line continuations included.
 */
public class JavaPropertiesCodec extends JavaUnicodeCodec {
    public String encode(String text) {
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
            case '\\': result.append("\\\\"); break;
            case '\t': result.append("\\t"); break;
            case '\n': result.append("\\n"); break;
            case '\r': result.append("\\r"); break;
            case '\f': result.append("\\f"); break;
            default:
                // mustEscape returns false here, so only the cases above get a backslash unless a
                // subclass overrides it.
                if (mustEscape(text, i)) {
                    result.append('\\').append(ch);
                } else {
                    appendChar(result, ch);
                }
            }
        }
        return result.toString();
    }

    /**
     * @return true if the character at the position is to be written with a backslash before it
     */
    protected boolean mustEscape(String text, int pos) {
        return false;
    }

    @Override
    public String decode(String text) {
        StringBuilder result = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char ch = text.charAt(i++);
            // A backslash at the very end is kept as written.
            if (ch != '\\' || i >= text.length()) {
                result.append(ch);
                continue;
            }
            char next = text.charAt(i++);
            switch (next) {
            case 't': result.append('\t'); break;
            case 'n': result.append('\n'); break;
            case 'r': result.append('\r'); break;
            case 'f': result.append('\f'); break;
            case 'u':
                if (JavascriptCodec.isHex(text, i, 4)) {
                    result.append((char) Integer.parseInt(text.substring(i, i + 4), 16));
                    i += 4;
                } else {
                    result.append(next);
                }
                break;
            // For example "a\\\r\n   b" gives "ab"; a CRLF counts as one line end.
            case '\r':
            case '\n':
                // line continuation: the line end and the next line's leading blanks go
                if (next == '\r' && i < text.length() && text.charAt(i) == '\n') {
                    i++;
                }
                while (i < text.length() && (text.charAt(i) == ' ' || text.charAt(i) == '\t' || text.charAt(i) == '\f')) {
                    i++;
                }
                break;
            // Any other escaped character stands for itself, for example "\\=" gives "=" and
            // "\\\\" gives "\\".
            default:
                result.append(next);
            }
        }
        return result.toString();
    }
}
