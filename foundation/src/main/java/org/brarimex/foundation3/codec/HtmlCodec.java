package org.brarimex.foundation3.codec;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.text.translate.EntityArrays;

/**
 * HTML 4 character entities. encode writes the characters above ASCII that have a named entity as
 * that entity ("é" becomes "&amp;eacute;"), leaving markup characters alone; decode resolves
 * named and numeric entities.
 */
@SuppressWarnings("deprecation")
public class HtmlCodec implements Codec {
    /** Returned by decodeEntity for an entity it does not know */
    public static final char NOT_AN_ENTITY = 0xFFFF;

    private static final Map<String, Character> BY_NAME = new HashMap<>();
    private static final Map<Character, String> BY_CHAR = new HashMap<>();

    static {
        // Each pair holds the character and its "&name;" form. All names go into BY_NAME, but only
        // characters above 127 into BY_CHAR, so encode leaves &, <, >, " and ' alone.
        for (String[][] table : new String[][][] {EntityArrays.BASIC_ESCAPE(), EntityArrays.APOS_ESCAPE(),
                EntityArrays.ISO8859_1_ESCAPE(), EntityArrays.HTML40_EXTENDED_ESCAPE()}) {
            for (String[] pair : table) {
                char ch = pair[0].charAt(0);
                String name = pair[1].substring(1, pair[1].length() - 1);
                BY_NAME.put(name, ch);
                if (ch > 127) {
                    BY_CHAR.put(ch, name);
                }
            }
        }
    }

    public String encode(String text) {
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            String name = BY_CHAR.get(ch);
            if (name != null) {
                result.append('&').append(name).append(';');
            } else {
                result.append(ch);
            }
        }
        return result.toString();
    }

    @Override
    public String decode(String text) {
        return decodeString(text, null);
    }

    /**
     * Resolves the entities of a text.
     *
     * @param text the text
     * @param checker if not null, an entity whose character the checker cannot convert stays
     *            as written
     */
    public String decodeString(String text, CodesetChecker checker) {
        StringBuilder result = new StringBuilder(text.length());
        int pos = 0;
        while (pos < text.length()) {
            int amp = text.indexOf('&', pos);
            int semi = amp < 0 ? -1 : text.indexOf(';', amp);
            // Without an "&" followed later by ";" the rest is copied unchanged.
            if (amp < 0 || semi < 0) {
                break;
            }
            result.append(text, pos, amp);
            String entity = text.substring(amp, semi + 1);
            // Candidates longer than ten characters between "&" and ";" are not tried, so a lone
            // "&" is not paired with a far ";".
            char ch = semi - amp <= 10 ? decodeEntity(entity) : NOT_AN_ENTITY;
            // On failure only the "&" is written and the scan resumes after it. For example
            // "&&amp;" gives "&&", and "&eacute;" stays as written when the checker cannot convert
            // é.
            if (ch == NOT_AN_ENTITY || (checker != null && !checker.canConvert(ch))) {
                result.append('&');
                pos = amp + 1;
            } else {
                result.append(ch);
                pos = semi + 1;
            }
        }
        result.append(text, pos, text.length());
        return result.toString();
    }

    /**
     * @param entity an entity such as "&amp;eacute;", "&amp;#233;" or "&amp;#xE9;"
     * @return its character, or NOT_AN_ENTITY (0xFFFF)
     */
    public char decodeEntity(String entity) {
        if (entity.length() < 3 || entity.charAt(0) != '&' || entity.charAt(entity.length() - 1) != ';') {
            return NOT_AN_ENTITY;
        }
        String name = entity.substring(1, entity.length() - 1);
        if (name.startsWith("#")) {
            try {
                // "&#xE9;" is read as hex and "&#233;" as decimal. "&#x;" throws
                // NumberFormatException and is rejected below.
                int code = name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X')
                        ? Integer.parseInt(name.substring(2), 16)
                        : Integer.parseInt(name.substring(1));
                // Negative values, 0xFFFF itself (the sentinel) and code points beyond one char,
                // such as "&#x1F600;", are rejected.
                return code >= 0 && code < 0xFFFF ? (char) code : NOT_AN_ENTITY;
            } catch (NumberFormatException ex) {
                return NOT_AN_ENTITY;
            }
        }
        Character ch = BY_NAME.get(name);
        return ch == null ? NOT_AN_ENTITY : ch;
    }
}
