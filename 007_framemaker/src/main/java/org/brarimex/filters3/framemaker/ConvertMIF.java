/*
 * Command-line driver and converter that turns MIF files into TXLF files written next to each
 * input. main2 parses options into locals and expands the file arguments. It then either prints
 * version or marker reports through MIFFileScanner, or configures a ConvertMIF instance and calls
 * convert. convert handles files one at a time with FramemakerFilter: it saves name.txlf on
 * success, appends a stack trace to name.errors on failure, and reports progress to the optional
 * listener. The listener, configuration, paragraph count and skip flag are read by convert, so the
 * setters must be called first.
 */
package org.brarimex.filters3.framemaker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.brarimex.filters3.framemaker.parser.components.MIFFileScanner;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;

public class ConvertMIF
{
    /**
     * Optional; when it is null, speak and speakDone report nothing. An IOException from it during
     * per-file progress becomes UserAbortException, which ends convert.
     */
    private ProcessStatusListener listener;
    private Configuration configuration;
    /**
     * When true, convert skips inputs that already have a .txlf output and no .errors file.
     */
    private boolean ignoreSuccessfulConversion = false;
    /**
     * Only setDebug changes this; main2 leaves it false. When true, conversion failures also print
     * their stack trace.
     */
    private boolean debug = false;
    /**
     * Passed unchanged to FramemakerFilter.write; main2 takes it from -p and accepts 0 or more.
     */
    private int paraPerPage = 0;

    public static void main( final String[] argv )
    {
        // Exits the JVM with main2's status; call main2 directly to get the code without exiting.
        System.exit( main2( argv ) );
    }

    // Returns 0 for success, -1 for command line arguments error, 1 for
    // conversion error, 2 for user abort/cancel
    public static int main2( final String[] argv )
    {
        Locale locale = Locale.US; // default
        Locale targetLocale = null; // default
        Configuration config = new BaseConfiguration();
        int paraPerPage = 0;
        boolean ignoreSuccessfulConversion = false;
        boolean showMIFVersion = false;
        boolean showUserdefinedMarkers = false;

        try
        {
            final Arguments getopt = new Arguments();
            getopt.setUsage( new String[] { "Usage: ConvertMIF [-l locale] file.mif [files...]", "",
                    "Converts Framemaker MIF files to TXLF. Only MIF versions 8-12 are supported.", "", "Options:",
                    "\t-c config: configuration file.", "\t-l locale: specifies source file locale, eg 'fr_CA'.",
                    "\t-t target locale: specifies target locale, eg 'fr_CA'.",
                    "\t-p num: paragraphs per page.", "\t-i: ignore input file if TXLF already exists.", "",
                    "\t-m: show MIF version and exit.", "\t-M: show user-defined markers and exit.", "",
                    "\t-h: show this help.", "" } );
            // The letters listed here are exactly the options whose cases below read a value with
            // getStringParameter.
            getopt.parseArgumentTokens( argv, new char[] { 'c', 'l', 'p', 't' } );

            int c;
            while ( ( c = getopt.getArguments() ) != -1 )
            {
                switch ( c )
                {
                    case 'l':
                        String temp = getopt.getStringParameter();
                        // An invalid locale prints usage and returns -1 before any file is
                        // touched.
                        if ( Locale.checkLocale( temp ) )
                            locale = Locale.makeLocale( temp );
                        else
                        {
                            System.err.println( "Invalid locale -l " + temp + ", specify as XX-YY.\n" );
                            getopt.printUsage();
                            return -1;
                        }
                        break;

                    case 't':
                        temp = getopt.getStringParameter();
                        if ( Locale.checkLocale( temp ) )
                            targetLocale = Locale.makeLocale( temp );
                        else
                        {
                            System.err.println( "Invalid locale -t " + temp + ", specify as XX-YY.\n" );
                            getopt.printUsage();
                            return -1;
                        }
                        break;

                    case 'p':
                        temp = getopt.getStringParameter();
                        try
                        {
                            paraPerPage = Integer.parseInt( temp );
                            // Negative values take the same error path as non-numbers. 0 is
                            // accepted and is also the default.
                            if ( paraPerPage < 0 )
                                throw new NumberFormatException();
                        }
                        catch ( NumberFormatException ex )
                        {
                            System.err.println( "Invalid number -p " + temp + ", specify a positive int.\n" );
                            getopt.printUsage();
                            return -1;
                        }
                        break;

                    case 'i':
                        ignoreSuccessfulConversion = true;
                        break;

                    case 'm':
                        showMIFVersion = true;
                        break;

                    case 'M':
                        showUserdefinedMarkers = true;
                        break;

                    case 'c':
                        temp = getopt.getStringParameter();
                        if ( !new File( temp ).exists() )
                        {
                            System.err.println( "Config file `" + temp + "' does not exist.\n" );
                            getopt.printUsage();
                            return -1;
                        }
                        // Only existence is checked first. A load error from
                        // PropertiesConfiguration falls to the Throwable handler, so main2 returns
                        // 1, not -1.
                        config = new PropertiesConfiguration( temp );
                        break;

                    case 'h':
                    default:
                        // h shares the usage path with unknown letters: both return -1, and only
                        // unknown letters print the extra error line.
                        if ( c != 'h' )
                            System.err.println( "Unrecognized option -" + (char) c + ".\n" );
                        getopt.printUsage();
                        return -1;
                }
            }

            List<String> fileNames = getopt.getAllFiles();
            fileNames = DirectoryUtils.enumerateFiles( fileNames, new String[] { "mif" } );
            // An empty list after expansion is an argument error, so usage is printed and -1
            // returned.
            if ( fileNames.size() == 0 )
            {
                System.err.println( "No input files found.\n" );
                getopt.printUsage();
                return -1;
            }

            ConvertMIF converter = new ConvertMIF();

            // -m and -M can be combined; both reports print, and either one suppresses conversion.
            if ( showMIFVersion )
            {
                List<String> versions = converter.getMIFVersions( fileNames );
                int max = versions.size();
                for ( int i = 0; i < max; i++ )
                {
                    System.out.println( versions.get( i ) );
                }
            }

            if ( showUserdefinedMarkers )
            {
                List<String> markers = converter.getUserDefinedMarkers( fileNames );
                int max = markers.size();
                for ( int i = 0; i < max; i++ )
                {
                    System.out.println( markers.get( i ) );
                }
            }

            if ( !showMIFVersion && !showUserdefinedMarkers )
            {
                // Parsed settings reach only the conversion path. -c, -p, -i, -l and -t have no
                // effect on the -m and -M reports.
                converter.setConfiguration( config );
                converter.setListener( new CommandLineListener() );
                converter.setIgnoreSuccessfullConversion( ignoreSuccessfulConversion );
                converter.setParaPerPage( paraPerPage );

                converter.convert( fileNames, locale, targetLocale );
            }
        }
        catch ( final UserAbortException ex )
        {
            // This handler must stay ahead of the Throwable one; otherwise an abort would be
            // reported as an error with status 1.
            System.err.println( "Aborted." );
            return 2; // aborted
        }
        catch ( final Throwable ex )
        {
            ex.printStackTrace();
            return 1; // error
        }
        return 0; // success
    }

    // returns, for each file, its MIF version or an error message, etc. Never
    // actually returns null.
    public List<String> getMIFVersions( List<String> fileNames ) throws Exception
    {
        ArrayList<String> result = new ArrayList<String>();
        int max = fileNames.size();
        for ( int i = 0; i < max; i++ )
        {
            String fileName = fileNames.get( i );
            if ( !new File( fileName ).exists() )
            {
                result.add( "Error for " + fileName + ": file not found." );
                continue;
            }

            // The stream is opened outside the try, so a failure here propagates out of the method
            // instead of becoming an entry.
            FileInputStream sourceInputStream = new FileInputStream( fileName );

            MIFFileScanner scanner = null;
            try
            {
                scanner = new MIFFileScanner( fileName, sourceInputStream );
                String line = scanner.getLine( 1 );
                result.add( fileName + ": " + line.replaceAll( "<", "" ).replaceAll( ">", "" ) );
            }
            catch ( Throwable ex )
            {
                result.add( fileName + ": error: " + ex.getMessage() );
            }
            finally
            {
                if ( scanner != null )
                    scanner.close();
                // The stream is still closed here when the scanner constructor threw and no
                // scanner exists to close.
                IOUtils.closeQuietly( sourceInputStream );
            }
        }
        return result;
    }

    // returns, for each file, a list of its user defined markers
    public List<String> getUserDefinedMarkers( List<String> fileNames ) throws Exception
    {
        ArrayList<String> result = new ArrayList<String>();
        int max = fileNames.size();
        for ( int i = 0; i < max; i++ )
        {
            String fileName = fileNames.get( i );
            if ( !new File( fileName ).exists() )
            {
                result.add( "Error for " + fileName + ": file not found." );
                continue;
            }

            FileInputStream sourceInputStream = new FileInputStream( fileName );

            MIFFileScanner scanner = null;
            try
            {
                scanner = new MIFFileScanner( fileName, sourceInputStream );
                List<String> markerTypes = scanner.getUserDefinedMarkerTypeNames();
                result.add( "User defined markers in " + fileName + ": " + StringUtils.join( markerTypes, ", " ) );
            }
            catch ( Throwable ex )
            {
                result.add( "Error for " + fileName + ": " + ex.getMessage() );
            }
            finally
            {
                if ( scanner != null )
                    scanner.close();
                IOUtils.closeQuietly( sourceInputStream );
            }
        }
        return result;
    }

    /**
     * Each input is handled in order. A conversion failure is logged and reported, and the loop
     * continues. A listener abort, a failure to open an input, or an exception from speak inside
     * the catch ends the run early.
     */
    public void convert( List<String> fileNames, Locale locale, Locale targetLocale ) throws Exception
    {
        int max = fileNames.size();
        for ( int i = 0; i < max; i++ )
        {
            String fileName = fileNames.get( i );
            // Progress is reported before the file is checked. With 4 files the calls report 0,
            // 25, 50 and 75 percent, and speakDone reports 100 at the end.
            speak( i, max, null );
            if ( !new File( fileName ).exists() )
            {
                speak( i, max, "File " + fileName + " does not exist, skipping." );
                continue;
            }

            String txlfFileName = fileName + ".txlf";
            String errorsFile = fileName + ".errors";
            // A .txlf with no .errors file beside it counts as an earlier success. Any .errors
            // file forces the input to be converted again.
            if ( ignoreSuccessfulConversion && new File( txlfFileName ).exists() &&
                    !new File( errorsFile ).exists() )
            {
                continue;
            }

            // logerror appends, so the old .errors file is removed first to leave only this run's
            // trace.
            FileUtils.deleteQuietly( new File( errorsFile ) );

            FileInputStream sourceInputStream = new FileInputStream( fileName );

            FramemakerFilter filter = null;
            try
            {
                filter = new FramemakerFilter( getConfiguration(), fileName, sourceInputStream,
                        locale, targetLocale );

                filter.write( getParaPerPage() );

                // Saving happens only after write returns, so a failure in write or in the
                // constructor saves nothing for this input.
                filter.save( new File( txlfFileName ) );
            }
            catch ( Throwable ex )
            {
                // Catching Throwable keeps one bad file from ending the batch. The full trace goes
                // to the .errors file and a short message to the listener.
                logerror( ex, errorsFile );
                if ( debug )
                    ex.printStackTrace();

                speak( i, max, "Conversion of " + fileName + " failed: " + ex.getMessage() + "\n" +
                               "Check " + errorsFile + "." );
            }
            finally
            {
                // dispose runs for every constructed filter, whether conversion succeeded or not.
                if ( filter != null )
                    filter.dispose();
                IOUtils.closeQuietly( sourceInputStream );
            }
        }
        speakDone( "Completed conversion." );
    }

    /**
     * Appends the full stack trace as UTF-8 to errorsFile, creating the file if needed. Write
     * failures are ignored, so a failed conversion can leave no .errors file and will not be
     * skipped by the -i check.
     */
    private void logerror( Throwable exception, String errorsFile )
    {
        String message = ExceptionUtils.getFullStackTrace( exception );
        try
        {
            PrintWriter w = new PrintWriter( new OutputStreamWriter( new FileOutputStream( errorsFile, true ),
                    "UTF8" ) );
            w.println( message );
            w.close();
        }
        catch ( IOException ioex )
        {
            // ignore
        }
    }

    private void speak( int count, int max, String message )
    {
        if ( listener == null )
            return;
        // The cast applies to count * 100d before the integer division, so count 1 of max 3 gives
        // 100 / 3 = 33; max 0 gives 0.
        int percentage = ( max == 0 ) ? 0 : (int) ( count * 100d ) / max;
        try
        {
            listener.listen( count, percentage, message );
        }
        catch ( IOException e )
        { // user abort
            // The listener signals cancellation by throwing IOException. This unchecked exception
            // carries it out of convert to main2, which returns 2.
            throw new UserAbortException();
        }
    }

    private void speakDone( String message )
    {
        if ( listener == null )
            return;
        try
        {
            // Errors from the final report are ignored; every file has already been processed by
            // this point.
            listener.listen( 0, 100, message );
        }
        catch ( IOException e )
        {
        }
    }

    //
    // BEANS
    //
    public ProcessStatusListener getListener()
    {
        return this.listener;
    }

    public void setListener( ProcessStatusListener listener )
    {
        this.listener = listener;
    }

    public Configuration getConfiguration()
    {
        return this.configuration;
    }

    public void setConfiguration( Configuration configuration )
    {
        this.configuration = configuration;
    }

    public boolean isDebug()
    {
        return this.debug;
    }

    public void setDebug( boolean debug )
    {
        this.debug = debug;
    }

    public int getParaPerPage()
    {
        return this.paraPerPage;
    }

    public void setParaPerPage( int paraPerPage )
    {
        this.paraPerPage = paraPerPage;
    }

    public void setIgnoreSuccessfullConversion( boolean flag )
    {
        this.ignoreSuccessfulConversion = flag;
    }
}
