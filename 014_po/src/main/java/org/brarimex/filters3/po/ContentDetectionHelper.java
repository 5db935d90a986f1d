/*
 * Decides whether a file belongs to the PO filter by lower-casing its name's extension under US
 * rules and looking it up in s_extensions, so "a.PO" matches too.
 */
package org.brarimex.filters3.po;

import java.io.File;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;

public class ContentDetectionHelper {

    public static String[] s_extensions = { "po" };

    public static boolean poFilterSupports(File p_file) {
        String extension = FilenameUtils.getExtension(p_file.getName())
                .toLowerCase(Locale.US);
        if (ArrayUtils.contains(s_extensions, extension)) {
            return true;
        }
        return false;
    }

    private ContentDetectionHelper() {
    }
}
