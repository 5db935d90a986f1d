package org.brarimex.foundation3.encoding;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Guesses the encoding of a text file from its first 64 KB.
 */
public class CharsetPrinter {
    private static final int SAMPLE = 65536;

    /**
     * @return "UTF-8", "UTF-16LE" or "UTF-16BE" for a byte order mark or for bytes that are valid
     *         in that encoding, "US-ASCII" for bytes below 0x80 only, "windows-1252" for other text,
     *         and "void" for binary content
     */
    public String guessEncoding(File file) throws IOException {
        byte[] data;
        try (InputStream in = Files.newInputStream(file.toPath())) {
            // Reads fewer bytes for smaller files. An empty file passes every check and ends as
            // "US-ASCII".
            data = in.readNBytes(SAMPLE);
        }
        int n = data.length;
        // The byte order marks are checked before zero bytes are counted, because UTF-16 text
        // contains zeros.
        if (n >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF) {
            return "UTF-8";
        }
        if (n >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE) {
            return "UTF-16LE";
        }
        if (n >= 2 && (data[0] & 0xFF) == 0xFE && (data[1] & 0xFF) == 0xFF) {
            return "UTF-16BE";
        }

        int evenZeros = 0;
        int oddZeros = 0;
        for (int i = 0; i < n; i++) {
            if (data[i] == 0) {
                if (i % 2 == 0) {
                    evenZeros++;
                } else {
                    oddZeros++;
                }
            }
        }
        if (evenZeros + oddZeros > 0) {
            // UTF-16 text without a mark: ASCII characters put their zero byte on one side
            if (oddZeros > n / 4 && evenZeros == 0) {
                return "UTF-16LE";
            }
            if (evenZeros > n / 4 && oddZeros == 0) {
                return "UTF-16BE";
            }
            // Zero bytes in any other pattern are taken as binary.
            return "void";
        }
        boolean ascii = true;
        for (int i = 0; i < n && ascii; i++) {
            // Bytes are signed, so >= 0 means below 0x80.
            ascii = data[i] >= 0;
        }
        if (ascii) {
            return "US-ASCII";
        }
        // The sample can only end mid-character when it filled all 64 KB.
        return isUtf8(data, n == SAMPLE) ? "UTF-8" : "windows-1252";
    }

    private static boolean isUtf8(byte[] data, boolean truncated) {
        int length = data.length;
        if (truncated) {
            // do not judge a character cut off by the sample's end
            int i = length - 1;
            // Steps back over at most three continuation bytes (10xxxxxx).
            while (i > 0 && length - i < 4 && (data[i] & 0xC0) == 0x80) {
                i--;
            }
            // The last sequence that starts at or above 0x80 is left out. For example, a sample
            // ending in E2 82 is cut before E2.
            if ((data[i] & 0x80) != 0) {
                length = i;
            }
        }
        try {
            StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data, 0, length));
            return true;
        } catch (CharacterCodingException ex) {
            return false;
        }
    }
}
