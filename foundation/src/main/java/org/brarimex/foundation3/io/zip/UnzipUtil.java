package org.brarimex.foundation3.io.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks zip files.
 */
public final class UnzipUtil {
    private UnzipUtil() {
    }

    /**
     * @return true if the file starts with the zip signature "PK\3\4"
     */
    public static boolean isZipFile(String filename) {
        try (InputStream in = new FileInputStream(filename)) {
            // A file shorter than four bytes, or one that cannot be read, gives false rather than
            // an exception.
            byte[] head = in.readNBytes(4);
            return head.length == 4 && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Unpacks a zip file into a folder.
     *
     * @return the entry names of the files, in the order of the zip ("/"-separated, relative to
     *         the folder)
     */
    public static List<String> unzipFile(String zipFile, String targetDirectory) {
        List<String> result = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(targetDirectory, entry.getName());
                // Both sides are canonical, so an entry such as "../a.txt" that resolves outside
                // the folder stops the whole unzip.
                if (!target.getCanonicalFile().toPath().startsWith(new File(targetDirectory).getCanonicalFile().toPath())) {
                    throw new IOException("Zip entry outside target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parents are created here because a file entry can come before its folder entry,
                // or have none.
                target.getParentFile().mkdirs();
                // Files.copy reads only the current entry's data from the zip stream. Existing
                // files are overwritten.
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                result.add(entry.getName());
            }
        } catch (IOException ex) {
            throw new RuntimeException("Cannot unzip " + zipFile + ": " + ex.getMessage(), ex);
        }
        return result;
    }
}
