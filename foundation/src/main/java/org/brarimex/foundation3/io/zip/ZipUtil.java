package org.brarimex.foundation3.io.zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs files into a zip.
 */
public final class ZipUtil {
    private ZipUtil() {
    }

    /**
     * Packs the named files of a folder, in the order given, into a zip. An entry named
     * "mimetype" is stored uncompressed, as packages such as IDML and EPUB require.
     *
     * @param baseDirectory the folder the names are relative to
     * @param filenames "/"-separated names relative to the folder; they become the entry names
     * @param zipFile the zip to write
     */
    public static void compressFiles(String baseDirectory, List<String> filenames, String zipFile) {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            // Entries are written in list order, so when mimetype must come first the caller lists
            // it first.
            for (String name : filenames) {
                byte[] data = Files.readAllBytes(new File(baseDirectory, name).toPath());
                ZipEntry entry = new ZipEntry(name);
                // Only the exact top-level name matches; "a/mimetype" is still compressed.
                if ("mimetype".equals(name)) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    // ZipOutputStream requires size, compressed size and CRC before putNextEntry
                    // for a STORED entry, or it throws ZipException.
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(data.length);
                    entry.setCompressedSize(data.length);
                    entry.setCrc(crc.getValue());
                }
                out.putNextEntry(entry);
                out.write(data);
                out.closeEntry();
            }
        } catch (IOException ex) {
            throw new RuntimeException("Cannot write " + zipFile + ": " + ex.getMessage(), ex);
        }
    }
}
