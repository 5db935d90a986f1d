/*
 * Prepares text for XML by mapping two Word control characters to Unicode hyphens and dropping
 * characters XML forbids; the reverse mapping restores the control characters for Word.
 */
package org.brarimex.filters3.msoffice.common;

import java.util.ArrayList;
import java.util.List;

public class XliffUtils {

    public static final char NON_BREAKING_HYPHEN = (char) 0x2011;

    public static final char OPTIONAL_HYPHEN = (char) 0x00AD;

    public static String cleanInvalidCharacters(String portionText) {

        // Mapping must come first: chars 30 and 31 lie below 0x20 and would otherwise be stripped.
        portionText = replaceWordToXmlSpecialCharacters(portionText);

        portionText = removeInvalidCharacters(portionText);

        return portionText;

    }

    public static String removeInvalidCharacters(String text) {

        return removeInvalidCharacters(text, null);

    }

    /**
     * Tests one UTF-16 unit at a time, so surrogate halves, and with them any character above
     * U+FFFF, are dropped unless listed in allowedCharacters. Null means no extra characters are
     * allowed.
     */
    public static String removeInvalidCharacters(String text, List<Character> allowedCharacters) {

        if (allowedCharacters == null) {
            allowedCharacters = new ArrayList<Character>(0);
        }

        StringBuilder result = new StringBuilder();

        int max = text.length();

        // Characters acceptable in XML:
        // #x9 | #xA | #xD | [#x20-#xD7FF] | [#xE000-#xFFFD]
        for (int i = 0; i < max; i++) {
            char ch = text.charAt(i);

            if (ch == 0x9 ||
                ch == 0xA ||
                ch == 0xD ||
                ch >= 0x20 && ch <= 0xD7FF ||
                ch >= 0xE000 && ch <= 0xFFFD ||
                allowedCharacters.contains(ch)) {

                result.append(ch);
            }
        }

        return result.toString();
    }

    public static String replaceWordToXmlSpecialCharacters(String text) {

        // replaceAll takes a regex, but these single characters are not metacharacters, so they
        // match literally.
        text = text.replaceAll(Character.toString((char) 30), Character.toString(NON_BREAKING_HYPHEN));

        text = text.replaceAll(Character.toString((char) 31), Character.toString(OPTIONAL_HYPHEN));

        return text;

    }

    public static String replaceXmlToWordSpecialCharacters(String text) {

        text = text.replaceAll(Character.toString(NON_BREAKING_HYPHEN), Character.toString((char) 30));

        text = text.replaceAll(Character.toString(OPTIONAL_HYPHEN), Character.toString((char) 31));

        return text;

    }

}
