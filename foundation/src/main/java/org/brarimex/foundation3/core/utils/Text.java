package org.brarimex.foundation3.core.utils;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Small text helpers.
 */
public final class Text {
    /**
     * Without UNICODE_CHARACTER_CLASS, \s covers only ASCII whitespace, so the no-break space is
     * listed separately.
     */
    private static final Pattern WHITESPACE = Pattern.compile("[\\s\\u00A0]+");
    /** A number as a word count treats it: digits with grouping/decimal separators, sign, percent */
    private static final Pattern NUMBER = Pattern.compile("[+\\-\u2212]?\\p{Nd}+(?:[.,'\u00A0\u202F ]\\p{Nd}+)*%?");

    private Text() {
    }

    /**
     * @return true for null, empty or whitespace-only text
     */
    public static boolean isBlank(String s) {
        if (s == null) {
            return true;
        }
        for (int i = 0; i < s.length(); i++) {
            // Character.isWhitespace is false for the no-break space; isBlankOrNbsp handles that
            // case.
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true for text that holds only whitespace and no-break spaces
     */
    public static boolean isBlankOrNbsp(String s) {
        return isBlank(s == null ? null : s.replace('\u00A0', ' '));
    }

    /**
     * @return the text without carriage returns and line feeds
     */
    public static String removeCRNL(String s) {
        return s.replace("\r", "").replace("\n", "");
    }

    /**
     * @return the text with every run of whitespace (no-break spaces too) replaced by one space
     */
    public static String normalizeWhiteSpaces(String s) {
        return WHITESPACE.matcher(s).replaceAll(" ");
    }

    /**
     * @return true if the text is a number such as "42", "-1,234.5" or "15%"
     */
    public static boolean isWFCNumber(String s) {
        // The text is trimmed first. A separator needs digits on both sides, so " 1 234,5 "
        // matches but "1," does not.
        return s != null && NUMBER.matcher(s.trim()).matches();
    }

    /**
     * @return the length of the text in UTF-8 bytes
     */
    public static int getUTF8Len(String s) {
        // Counts bytes, not chars: "é" is 2 bytes, a character above U+FFFF is 4.
        return s.getBytes(StandardCharsets.UTF_8).length;
    }
}
