package org.brarimex.foundation3.xml;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Tells whether an XML file starts with an XML declaration.
 */
public final class XmlDeclarationChecker {
    private XmlDeclarationChecker() {
    }

    /**
     * @return true if the file starts (after a byte order mark) with "&lt;?xml", in UTF-8 or
     *         UTF-16
     */
    public static boolean hasDeclaration(String filename) throws IOException {
        byte[] head;
        try (InputStream in = new FileInputStream(filename)) {
            // 16 bytes are enough for a byte order mark and "<?xml" in UTF-16: 2 + 5 × 2 = 12
            // bytes. A shorter or empty file gives fewer bytes and simply does not match.
            head = in.readNBytes(16);
        }
        // UTF-8 also covers ASCII and other encodings that write "<?xml" as single bytes. A
        // character cut at the 16th byte spoils only the end, not the prefix checked.
        for (java.nio.charset.Charset charset : new java.nio.charset.Charset[] {StandardCharsets.UTF_8,
                StandardCharsets.UTF_16LE, StandardCharsets.UTF_16BE}) {
            String text = new String(head, charset);
            // In all three encodings a byte order mark decodes to U+FEFF, so one check strips it.
            if (text.startsWith("\uFEFF")) {
                text = text.substring(1);
            }
            if (text.startsWith("<?xml")) {
                return true;
            }
        }
        return false;
    }
}
