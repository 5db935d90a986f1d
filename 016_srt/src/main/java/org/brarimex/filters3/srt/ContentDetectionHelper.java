/*
 * Decides whether a file goes to the SRT filter by lowercasing its name's extension under a fixed
 * locale and looking it up in the shared extension list, so "Movie.SRT" matches.
 */
package org.brarimex.filters3.srt;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;
import org.brarimex.foundation.locale.Locale;

public class ContentDetectionHelper {

    private ContentDetectionHelper() {
    }

    public static String[] s_extensions = {"srt"};

    public static boolean srtFilterSupports(File file) {
	String ext = FilenameUtils.getExtension(file.getName()).toLowerCase(Locale.US.getJdkLocale());
	if (ArrayUtils.contains(s_extensions, ext)) {
	    return true;
	}
	return false;
    }

}
