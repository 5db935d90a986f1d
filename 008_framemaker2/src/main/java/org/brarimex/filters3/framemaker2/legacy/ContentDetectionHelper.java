/*
 * Decides whether a file can go to the MIF filter using only its name and first line. The
 * extension must be "mif" in any case, and the first line, read as UTF-8, must contain one of the
 * listed MIFFile version headers. getLine reads lines one by one with a Scanner until it reaches
 * the requested one.
 */
package org.brarimex.filters3.framemaker2.legacy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Scanner;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.framemaker.util.MIFConstants;

public class ContentDetectionHelper implements MIFConstants {

    private static final Log _logger = LogFactory.getLog(ContentDetectionHelper.class);

    public static boolean mifFilterSupports(File file) {

        // Because MIF is a plain text file.  Only keywords can be used for
        // content detection.

        if (file == null) {
            return false;
        }

        // FilenameUtils.getExtension returns the text after the last dot. For example, "Guide.MIF"
        // gives "MIF", which passes the case-insensitive test, and a name with no dot gives an
        // empty extension and is rejected.
        String extension = FilenameUtils.getExtension(file.getName());
        if (!extension.equalsIgnoreCase("mif")) {
            return false;
        }

        // make sure it is MIF version 8, 9, 10, 11, 12 or 2015.
        String firstLine = getLine(file, 1);

        // This is a substring search, so extra text on the header line still matches. An empty
        // file yields "" and is rejected.
        if (firstLine.indexOf("MIFFile 9.0") == -1 && firstLine.indexOf("MIFFile 8.0") == -1
                && firstLine.indexOf("MIFFile 10.0") == -1 && firstLine.indexOf("MIFFile 11.0") == -1
                && firstLine.indexOf("MIFFile 12.0") == -1 && firstLine.indexOf("MIFFile 2015") == -1) {
            _logger.warn(file.getName() + " - only MIF 7,8,9,10 are supported.");
            return false;
        }

        return true;
    }

    /**
     * Line numbers start at 1, and "" is returned when the file has fewer lines. An open or read
     * failure is rethrown unchecked.
     */
    private static String getLine(File file, int lineNumber) {

        BufferedReader br = null;
        Scanner sc = null;

        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            sc = new Scanner(br);

            String line = "";
            int counter = 0;
            while (sc.hasNextLine()) {
                line = sc.nextLine();
                // The pre-increment makes the first line count as 1, so lineNumber 1 returns the
                // header line.
                if (++counter == lineNumber) {
                    return line;
                }
            }
            return "";
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } finally {
            if (sc != null) {
                sc.close();
            }
            // br stays null if opening the file failed, and closeQuietly accepts that.
            IOUtils.closeQuietly(br);
        }
    }
}
