package org.brarimex.foundation3.codeset;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;

/**
 * Maps IANA character set names to the names Java uses for them.
 */
public final class CodesetMapper {
    private CodesetMapper() {
    }

    /**
     * @param ianaName an IANA name or alias, for example "utf-8", "windows-1252", "Shift_JIS"
     * @return the Java name, for example "UTF-8", or null for a name Java does not know
     */
    public static String getJavaEncoding(String ianaName) {
        // Charset.isSupported throws on null, so null is answered here.
        if (ianaName == null) {
            return null;
        }
        try {
            // A name with illegal characters makes isSupported throw rather than return false.
            // Aliases resolve to the canonical name, for example "utf8" to "UTF-8".
            return Charset.isSupported(ianaName) ? Charset.forName(ianaName).name() : null;
        } catch (IllegalCharsetNameException ex) {
            return null;
        }
    }

    /**
     * @param javaName an encoding name
     * @return true for the Unicode encodings (UTF-8, UTF-16, UTF-32 and their byte orders)
     */
    public static boolean isJavaUnicodeEncoding(String javaName) {
        // The name is resolved first, so aliases such as "utf8" count as Unicode too.
        String name = getJavaEncoding(javaName);
        return name != null && name.startsWith("UTF-");
    }
}
