/*
 * Reports whether a file looks like a Java properties file. Every line that is not blank and not a
 * # or ! comment must have '=' or ':' after its first character. A line ending in a backslash
 * skips the lines that continue it. An unguessable encoding falls back to Cp1252. Any error gives
 * false, while an empty file gives true.
 */
package org.brarimex.filters3.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.encoding.CharsetPrinter;

public class ContentDetectionJavaProp {

    private ContentDetectionJavaProp() {
    }

    public static boolean supports(File inputFile) {
        boolean success;
        LineNumberReader reader = null;

        try {
            String encoding = new CharsetPrinter().guessEncoding(inputFile);

            if (encoding == null || "void".equals(encoding)) {
                encoding = "Cp1252";
            }

            reader = new LineNumberReader(new InputStreamReader(new FileInputStream(inputFile), encoding));

            String line;
            success = true;

            while ((line = reader.readLine()) != null) {
                line = line.trim();

                if (StringUtils.isBlank(line) || line.startsWith("#") || line.startsWith("!")) {
                    continue;
                }

                // The position must be above 0, so a line starting with '=' or ':' fails the
                // check.
                if (line.indexOf('=') > 0 || line.indexOf(':') > 0) {
                    //
                    // Skip the continuation lines of a multi-line value.
                    //
                    if (line.endsWith("\\")) {
                        do {
                            line = reader.readLine();
                        } while (line != null && line.endsWith("\\"));
                    }
                } else {
                    success = false;
                    break;
                }
            }
        } catch (Throwable t) {
            success = false;
        } finally {
            IOUtils.closeQuietly(reader);
        }

        return success;
    }
}
