/*
 * Finds a file's byte order mark and its first line end. getStatus peeks at three bytes, rewinds
 * and skips exactly the mark, then pulls units from readUnit until a line end settles the EOL.
 * Units are single bytes, or 16-bit values put together in the mark's byte order for UTF-16.
 */
package org.brarimex.foundation3.io.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.brarimex.foundation3.io.model.EOL;
import org.brarimex.foundation3.io.model.FileStatus;

/**
 * File helpers.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /**
     * Reads the byte order mark and the first line end of a file. Line ends are looked for as
     * single bytes, or as 16-bit units in a file with a UTF-16 byte order mark.
     */
    public static FileStatus getStatus(File file) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            byte[] head = new byte[3];
            // The mark lets reset return to the first byte after the three-byte peek.
            in.mark(3);
            int n = in.readNBytes(head, 0, 3);
            String bom = null;
            int skip = 0;
            if (n >= 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF) {
                bom = "UTF-8";
                skip = 3;
            } else if (n >= 2 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xFE) {
                bom = "UTF-16LE";
                skip = 2;
            } else if (n >= 2 && (head[0] & 0xFF) == 0xFE && (head[1] & 0xFF) == 0xFF) {
                bom = "UTF-16BE";
                skip = 2;
            }
            in.reset();
            // The mark is two or three bytes long, so skipping exactly that many keeps the first
            // text byte of a UTF-16 file.
            in.skip(skip);

            // Without a mark, and for UTF-8, CR and LF are single bytes.
            boolean wide = bom != null && bom.startsWith("UTF-16");
            int previous = -1;
            int c;
            while ((c = readUnit(in, wide, "UTF-16BE".equals(bom))) != -1) {
                // A CR is only classified once the next unit is known: CR LF gives WIN, and CR
                // followed by anything else gives MAC.
                if (previous == '\r') {
                    return new FileStatus(bom, c == '\n' ? EOL.WIN : EOL.MAC);
                }
                if (c == '\n') {
                    return new FileStatus(bom, EOL.DEFAULT);
                }
                previous = c;
            }
            // A file whose last unit is a lone CR gives MAC; a file with no line end gives a null
            // EOL.
            return new FileStatus(bom, previous == '\r' ? EOL.MAC : null);
        }
    }

    private static int readUnit(InputStream in, boolean wide, boolean bigEndian) throws IOException {
        int b1 = in.read();
        if (!wide || b1 == -1) {
            return b1;
        }
        int b2 = in.read();
        if (b2 == -1) {
            return -1;
        }
        // For example, LF in UTF-16LE is the bytes 0A 00, and (0x00 << 8) | 0x0A = 0x0A. A
        // trailing odd byte gives -1 and ends the scan.
        return bigEndian ? (b1 << 8) | b2 : (b2 << 8) | b1;
    }
}
