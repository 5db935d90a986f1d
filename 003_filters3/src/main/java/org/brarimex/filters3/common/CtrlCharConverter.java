package org.brarimex.filters3.common;

/**
 * Maps the control characters that XML 1.0 does not allow (U+0000 to U+001F except tab, line feed
 * and carriage return) to the private use area, U+E000 plus the character code, so that the
 * extracted text can be written as XML.
 */
public class CtrlCharConverter
{
    public static String convertToPua(String text)
    {
        if (text == null)
        {
            return null;
        }
        // The builder is made only at the first control character, so text without any comes back
        // as the same instance.
        StringBuilder result = null;
        int max = text.length();
        for (int i = 0; i < max; i++)
        {
            char ch = text.charAt(i);
            if (ch < 0x20 && ch != '\t' && ch != '\n' && ch != '\r')
            {
                if (result == null)
                {
                    result = new StringBuilder(text.substring(0, i));
                }
                // For example U+0001 becomes U+E001.
                result.append((char) (0xE000 + ch));
            }
            else if (result != null)
            {
                result.append(ch);
            }
        }
        return result == null ? text : result.toString();
    }
}
