package org.brarimex.foundation3.codec;

import org.brarimex.foundation3.xml.XmlUtils;

/**
 * JavaScript string literals.
 */
public class JavascriptCodec implements Codec {
    @Override
    public String decode(String text) {
        return decodeString(text);
    }

    /**
     * Resolves the escapes of a string literal's content (without its quotes): \n \r \t \b \f
     * \v \0, \xHH, \\uHHHH, \\u{H...}, a backslash before a line end (removed) and before any
     * other character (that character).
     */
    public static String decodeString(String s) {
        StringBuilder result = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char ch = s.charAt(i++);
            if (ch != '\\' || i >= s.length()) {
                result.append(ch);
                continue;
            }
            char next = s.charAt(i++);
            switch (next) {
            case 'n': result.append('\n'); break;
            case 'r': result.append('\r'); break;
            case 't': result.append('\t'); break;
            case 'b': result.append('\b'); break;
            case 'f': result.append('\f'); break;
            case 'v': result.append('\u000B'); break;
            case '0': result.append('\0'); break;
            case '\r':
                if (i < s.length() && s.charAt(i) == '\n') {
                    i++;
                }
                break;
            case '\n':
            case '\u2028':
            case '\u2029':
                break;
            case 'x':
                if (isHex(s, i, 2)) {
                    result.append((char) Integer.parseInt(s.substring(i, i + 2), 16));
                    i += 2;
                } else {
                    result.append(next);
                }
                break;
            case 'u':
                int close = s.indexOf('}', i);
                if (i < s.length() && s.charAt(i) == '{' && close > i + 1 && isHex(s, i + 1, close - i - 1)) {
                    result.appendCodePoint(Integer.parseInt(s.substring(i + 1, close), 16));
                    i = close + 1;
                } else if (isHex(s, i, 4)) {
                    result.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                } else {
                    result.append(next);
                }
                break;
            default:
                result.append(next);
            }
        }
        return result.toString();
    }

    /**
     * @return the text escaped as XML character data, for the XLIFF output
     */
    public static String encodeStringForXliff(String text) {
        return XmlUtils.encodeXmlEntities(text);
    }

    static boolean isHex(String s, int start, int count) {
        if (count < 1 || start + count > s.length()) {
            return false;
        }
        for (int i = start; i < start + count; i++) {
            if (Character.digit(s.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }
}
