package org.brarimex.filters3.framemaker2;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;

public class MifUtils
{
    private static final char BACK_QUOTE_CHAR = '`';
    private static final char APOSTROPHE_CHAR = '\'';
    private static final String DOUBLE_QUOTE_CHAR = "\"";
    private static final String DOUBLE_QUOTE_CHAR_ESCAPEMENT = "&quot;";

    /**
     * Escape any characters in the underlying text that need escaping (primarily the double quotes character).
     * 
     * @return the escaped text. If it did not need escaping, the text is returned unmodified.
     */
    public static String escapeDoubleQuotes(String text)
    {
        // replaceAll takes a regex, which is fine here because '"' and "&quot;" contain no regex
        // metacharacters.
        if (StringUtils.isNotBlank(text))
        {
            return text.replaceAll(DOUBLE_QUOTE_CHAR, DOUBLE_QUOTE_CHAR_ESCAPEMENT);
        }
        return text;
    }

    /**
     * If quoted, this method removes the surrounding quotations.
     */
    public static String removeTextQuotes(String text)
    {
        if (StringUtils.isNotBlank(text))
        {
            int textLength = text.length();
            // MIF strings are wrapped as backquote and apostrophe; only text with both ends is
            // stripped, so "`'" becomes empty.
            if (textLength > 1 && text.charAt(0) == BACK_QUOTE_CHAR && text.charAt(textLength - 1) == APOSTROPHE_CHAR)
            {
                return text.substring(1, textLength - 1);
            }
        }
        return text;
    }

    /**
     * Un-escape the double quotes escapement characters.
     * 
     * @param text The text that may have escaped double quotes entities, i.e. &quot;
     * @return the unescaped text.
     */
    public static String unescapeDoubleQuotes(String text)
    {
        if (StringUtils.isNotBlank(text))
        {
            return text.replaceAll(DOUBLE_QUOTE_CHAR_ESCAPEMENT, DOUBLE_QUOTE_CHAR);
        }
        return text;
    }

    /**
     * Returns "RTL" or "LTR" only when the direction changes between source and target; otherwise
     * it returns an empty string. sourceLocale must be non-null when targetLocale is set.
     */
    public static String provideDocumentOrientation(Locale sourceLocale, Locale targetLocale)
    {
        if (targetLocale != null)
        {
            if (!sourceLocale.isRTL() && targetLocale.isRTL())
            {
                return "RTL";
            }
            else if (sourceLocale.isRTL() && !targetLocale.isRTL())
            {
                return "LTR";
            }
        }
        return "";
    }
}
