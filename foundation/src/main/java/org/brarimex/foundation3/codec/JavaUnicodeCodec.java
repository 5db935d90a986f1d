package org.brarimex.foundation3.codec;

/**
 * Java Unicode escapes (backslash-u and four hex digits) and nothing else: encode escapes the
 * characters the target encoding cannot hold (without a CodesetChecker: everything above ASCII),
 * decode resolves every such escape.
 */
public class JavaUnicodeCodec implements Codec {
    private CodesetChecker codesetChecker;

    public void setCodesetChecker(CodesetChecker codesetChecker) {
        this.codesetChecker = codesetChecker;
    }

    public String encode(String text) {
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            appendChar(result, text.charAt(i));
        }
        return result.toString();
    }

    /**
     * Appends a character, as a Unicode escape if the target encoding cannot hold it.
     */
    protected void appendChar(StringBuilder result, char ch) {
        // Without a checker, only characters below 128 are written as they are.
        boolean convertible = codesetChecker != null ? codesetChecker.canConvert(ch) : ch < 128;
        if (convertible) {
            result.append(ch);
        } else {
            result.append(String.format("\\u%04X", (int) ch));
        }
    }

    @Override
    public String decode(String text) {
        StringBuilder result = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char ch = text.charAt(i);
            if (ch == '\\' && i + 1 < text.length() && text.charAt(i + 1) == '\\') {
                result.append("\\\\");
                i += 2;
            } else if (ch == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'u'
                    && JavascriptCodec.isHex(text, i + 2, 4)) {
                // Four hex digits always fit in a char, so the cast loses nothing.
                result.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                i += 6;
            } else {
                result.append(ch);
                i++;
            }
        }
        return result.toString();
    }
}
