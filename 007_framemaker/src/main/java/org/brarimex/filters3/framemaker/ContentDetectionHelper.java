/*
 * Decides whether a file can be handled by the MIF filter. The file must be non-null, have a mif
 * extension in any case, and have a first line, read as UTF-8, containing one of the accepted
 * MIFFile version markers. The cheap name checks run first; getLine opens the file only after they
 * pass.
 */
package org.brarimex.filters3.framemaker;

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

public class ContentDetectionHelper implements MIFConstants
{
    private static final Log _logger = LogFactory.getLog( ContentDetectionHelper.class );

    // returns true if content will be fully supported by this filter, or false
    // otherwise.
    public static boolean mifFilterSupports( File file )
    {
        if ( file == null )
        {
            return false;
        }

        String extension = FilenameUtils.getExtension( file.getName() );
        // FilenameUtils takes the text after the last dot, so "a.MIF" passes and "a.mif.bak" is
        // rejected.
        if ( !extension.equalsIgnoreCase( "mif" ) )
        {
            return false;
        }

        // check the version
        String firstLine = getLine( file, 1 );

        // This is a substring match. Accepted markers are 8.0 through 12.0 and 2015. A file with
        // no lines yields an empty string, which matches none of them.
        if ( firstLine.indexOf( "MIFFile 9.0" ) == -1 && firstLine.indexOf( "MIFFile 8.0" ) == -1
             && firstLine.indexOf( "MIFFile 10.0" ) == -1 && firstLine.indexOf( "MIFFile 11.0" ) == -1
             && firstLine.indexOf( "MIFFile 12.0" ) == -1 && firstLine.indexOf( "MIFFile 2015" ) == -1 )
        {
            _logger.warn( file.getName() + " - only MIF 7,8,9,10 are supported." );
            return false;
        }

        return true;
    }

    // return given line in mif file
    private static String getLine( File file, int lineNumber )
    {
        BufferedReader br = null;
        Scanner sc = null;
        try
        {
            br = new BufferedReader( new InputStreamReader( new FileInputStream( file ), "UTF-8" ) );
            sc = new Scanner( br );
            for ( int counter = 0; sc.hasNextLine(); )
            {
                String line = sc.nextLine();
                if ( ++counter == lineNumber )
                {
                    return line;
                }
            }
        }
        catch ( IOException ex )
        {
            throw new RuntimeException( ex );
        }
        finally
        {
            // Closing the Scanner closes the reader under it; closeQuietly still covers a Scanner
            // that was never created.
            if ( sc != null )
            {
                sc.close();
            }
            IOUtils.closeQuietly( br );
        }
        return "";
    }

}
