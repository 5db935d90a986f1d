package org.brarimex.filters3.inx;

import java.io.File;
import java.io.FileInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Detects INX content by inspecting the file header.
 */
public class ContentDetectionHelper {

    private static final Log _logger = LogFactory.getLog( ContentDetectionHelper.class );

    /**
     * Regular expression that matches an INX file
     */
    private static final Pattern INX_REGEXP = Pattern.compile( "<\\?xml version=\"\\d\\.\\d\" encoding=\"[^\"]+\" standalone=\"[^\"]+\"\\?>(\\r)?(\\n)?<\\?aid(\\s\\w+=\"[^\"]+\")+\\s\\?>" );

    private static final int HEADER_SIZE = 1024;

    /**
     * Helper method which tries to detect whether the supplied file will be
     * handled by the INX filter.
     * 
     * @param file2Check
     * @return true if the header of the file looks like INX markup.
     */
    public static boolean inxFilterSupports( File file2Check ) {
	boolean result = false;

	FileInputStream input = null;
	try {
	    input = new FileInputStream( file2Check );
	    byte[] buffer = new byte[HEADER_SIZE];
	    // A single read may return fewer than 1024 bytes even when the file is longer; detection
	    // then sees only that part.
	    int len = input.read( buffer );
	    // empty file: can't guess anything
	    if ( len != -1 ) {
		// test only the first 1k of the file
		Matcher matcher = INX_REGEXP.matcher( new String( buffer, 0, len, "UTF8" ) );
		// find rather than matches, so a byte order mark or leading text before the XML
		// declaration does not prevent detection.
		if ( matcher.find() ) {
		    result = true;
		}
	    }
	} catch ( Throwable ex ) {
	    _logger.warn( Messages.getString( "ContentDetectionHelper.0" ), ex ); //$NON-NLS-1$
	} finally {
	    // Runs even when the stream was never opened, so input may still be null here.
	    IOUtils.closeQuietly( input );
	}

	return result;
    }

    private ContentDetectionHelper() {
    }
}
