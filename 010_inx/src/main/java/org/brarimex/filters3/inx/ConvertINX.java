package org.brarimex.filters3.inx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.brarimex.filters3.inx.filter.IndesignFilter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;

/**
 * Command line tool that converts INX files (INDESIGN files)to TXLF.
 */
public class ConvertINX {

    /**
     * Receives progress messages through speak; when null, messages are dropped silently.
     */
    private ProcessStatusListener listener;

    private Configuration configuration;

    /**
     * When true, inputs whose TXLF already exists with no errors file beside it are skipped
     * entirely.
     */
    private boolean s_ignoreSuccessfulConversion = false;

    /**
     * When true, a per-file Converting message is sent before each conversion starts.
     */
    private boolean s_verbose = false;

    /**
     * Passed unchanged to the filter's write call; main2 only accepts values of zero or more.
     */
    private int paraPerPage = 0;

    /**
     * Constructor
     */
    public ConvertINX() {
    }

    /**
     * Turns the status code from main2 into the process exit status.
     */
    public static void main( String[] argv ) throws Exception {
	System.exit( main2( argv ) );
    }

    /**
     * Returns 0 after every listed file has been handled, -1 for a usage error or help, 2 when the
     * listener aborts, and 1 for any other failure, whose stack trace is printed.
     */
    public static int main2( String[] argv ) {
	String extension = "inx";
	// Defaults used when the matching option is absent; targetLocale stays null unless -t is
	// given.
	Locale sourceLocale = Locale.US;
	Locale targetLocale = null;
	Configuration config = new BaseConfiguration();
	boolean ignoreSuccessfulConversion = false;
	boolean verbose = false;
	int paraPerPage = 0;

	try {
	    Arguments getopt = new Arguments();
	    getopt.setUsage( new String[] {
		"Usage: ConvertINX [-c config] -l locale [-x ext] file.inx [files...]", //$NON-NLS-1$
		"",
		"Converts InDesign documents to TXLF. Results are written to < file>.txlf.", //$NON-NLS-1$
		"",
		"Options:", //$NON-NLS-1$
		"\t-c config: configuration file.", //$NON-NLS-1$
		"\t-p num: paragraphs per page.", //$NON-NLS-1$
		"\t-l locale: specifies source file locale, eg 'fr_CA'.", //$NON-NLS-1$
		"\t-x extension: process files with extension ext. Default=" //$NON-NLS-1$
		    + extension + ".", //$NON-NLS-1$
		"\t-i: ignore input file if TXLF already exists", //$NON-NLS-1$
		"\t-v: verbose mode", //$NON-NLS-1$
		"\t-h: show this help.", //$NON-NLS-1$
		"" } ); //$NON-NLS-1$

	    // parse command line
	    int option;
	    // c, l, p, t and x take a value.
	    getopt.parseArgumentTokens( argv, new char[] {
		'c',
		'l',
		'p',
		't',
		'x' } );
	    // Options outside the value list above, such as i, v and h, are plain flags with no
	    // parameter.
	    while ( ( option = getopt.getArguments() ) != -1 ) {
		switch ( option ) {
		    case 'l':
			String temp = getopt.getStringParameter();
			try {
			    sourceLocale = Locale.makeLocale( temp );
			} catch ( Throwable ex ) {
			    System.err.println( "Invalid locale -l " + temp + ", specify as XX-YY.\n" ); //$NON-NLS-1$ //$NON-NLS-2$
			    getopt.printUsage();
			    return -1;
			}
			break;

		    case 't':
			temp = getopt.getStringParameter();
			try {
			    targetLocale = Locale.makeLocale( temp );
			} catch ( Throwable ex ) {
			    System.err.println( "Invalid locale -t " + temp + ", specify as XX-YY.\n" ); //$NON-NLS-1$ //$NON-NLS-2$
			    getopt.printUsage();
			    return -1;
			}
			break;

		    case 'x':
			extension = getopt.getStringParameter();
			break;

		    case 'c':
			temp = getopt.getStringParameter();
			if ( !new File( temp ).exists() ) {
			    System.err.println( "Config file `" + temp + "' does not exist.\n" ); //$NON-NLS-1$ //$NON-NLS-2$
			    getopt.printUsage();
			    return -1;
			}
			config = new PropertiesConfiguration( temp );
			break;

		    case 'i':
			ignoreSuccessfulConversion = true;
			break;

		    case 'p':
			temp = getopt.getStringParameter();
			try {
			    paraPerPage = Integer.parseInt( temp );
			    // A negative count goes down the same error path as unparsable text, so -p -3
			    // prints the usage and returns -1.
			    if ( paraPerPage < 0 ) {
				throw new NumberFormatException();
			    }
			} catch ( NumberFormatException ex ) {
			    System.err.println( "Invalid number -p " + temp + ", specify a positive int.\n" ); //$NON-NLS-1$ //$NON-NLS-2$
			    getopt.printUsage();
			    return -1;
			}
			break;

		    case 'v':
			verbose = true;
			break;

		    // There is no break here: an unknown option reports itself and then falls through to
		    // the help case, so both cases print the usage and return -1.
		    default:
			System.err.println( "Unrecognized option -" + ( char ) option + ".\n" ); //$NON-NLS-1$ //$NON-NLS-2$
		    case 'h':
			getopt.printUsage();
			return -1;
		}
	    }

	    // COLLECT FILES TO PROCESS
	    List< String > fileNames = getopt.getAllFiles();
	    // Expands the named paths into files that match the extension, which defaults to inx; if
	    // none remain, the run stops with -1.
	    fileNames = DirectoryUtils.enumerateFiles( fileNames, new String[] { extension } );

	    if ( fileNames.size() == 0 ) {
		System.err.println( "No input files found.\n" ); //$NON-NLS-1$
		getopt.printUsage();
		return -1;
	    }

	    //
	    // Continue with conversion

	    System.err.println( "Converting " + fileNames.size() + " file" + ( fileNames.size() == 1 ? "" : "s" ) + "." ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	    ConvertINX cp = new ConvertINX();
	    cp.setConfiguration( config );
	    cp.setListener( new CommandLineListener() );
	    cp.setIgnoreSuccessfulConversion( ignoreSuccessfulConversion );
	    cp.setVerbose( verbose );
	    cp.setParaPerPage( paraPerPage );

	    // and on we go...
	    cp.convertFiles( fileNames, sourceLocale, targetLocale );

	    return 0;
	} catch ( UserAbortException ex ) {
	    // Reached when speak turns a listener failure into UserAbortException.
	    System.err.println( "Aborted" );
	    return 2;
	} catch ( Throwable ex ) {
	    ex.printStackTrace();
	    return 1;
	}
    }

    /**
     * Converts each file to TXLF; conversion errors are written to
     * &lt;file&gt;.errors.
     */
    public void convertFiles( List< String > fileNames, Locale sourcelocale, Locale targetLocale ) {
	for ( String fileName : fileNames ) {
	    // A missing input is reported and skipped without creating a TXLF or an errors file.
	    if ( !new File( fileName ).exists() ) {
		speak( "File " + fileName + " does not exist, skipping." ); //$NON-NLS-1$ //$NON-NLS-2$
		continue;
	    }

	    String txlfFileName = fileName + ".txlf"; //$NON-NLS-1$
	    String errorsFile = fileName + ".errors"; // $NON-NLS-1$

	    //
	    // PROCESSING CRITERIA FILTERING
	    //

	    // txlf exists without errors, ignore = true
	    if ( s_ignoreSuccessfulConversion && new File( txlfFileName ).exists()
		&& !new File( errorsFile ).exists() )
		continue;
	    // Clears the errors from an earlier run so the length check below reflects only this
	    // conversion; when no such file exists, delete does nothing.
	    new File( errorsFile ).delete();

	    //
	    // (else) LET'S PROCESS
	    //

	    if ( s_verbose )
		speak( "Converting " + fileName ); //$NON-NLS-1$

	    try {
		// prepare and run the filter
		IndesignFilter filter = new IndesignFilter();
		filter.setConfiguration( configuration );
		InputStream fileStream = new FileInputStream( fileName );
		filter.setINXFileStream( fileStream );
		filter.setTargetLocale( targetLocale );
		filter.write( sourcelocale, fileName, paraPerPage );

		// and save to file.
		filter.save( txlfFileName );
	    } catch ( Throwable ex ) {
		logerror( ex, errorsFile );
	    }

	    // errors.
	    if ( new File( errorsFile ).length() > 0 ) {
		// File.length is 0 for a file that does not exist, so this warning appears only when
		// logerror has written something for this input.
		speak( "Errors encountered during conversion of " + fileName + "." ); //$NON-NLS-1$ //$NON-NLS-2$
		speak( "Check " + errorsFile + "." ); //$NON-NLS-1$ //$NON-NLS-2$
	    }
	}// for... all files (segmentation)
    }

    /**
     * Appends the full stack trace in UTF-8 instead of overwriting it, and swallows I/O failures
     * so that writing the log never stops the batch.
     */
    private static void logerror( Throwable exception, String errorsFile ) {
	String message = ExceptionUtils.getStackTrace( exception );
	try {
	    PrintWriter writer = new PrintWriter( new OutputStreamWriter( new FileOutputStream( errorsFile, true ), "UTF8" ) ); //$NON-NLS-1$
	    writer.println( message );
	    writer.close();
	} catch ( IOException e ) {
	    // ignore secondary error
	}
    }

    public ProcessStatusListener getListener() {
	return listener;
    }

    public void setListener( ProcessStatusListener listener ) {
	this.listener = listener;
    }

    public void setConfiguration( Configuration configuration ) {
	this.configuration = configuration;
    }

    public void setIgnoreSuccessfulConversion( boolean ignore ) {
	this.s_ignoreSuccessfulConversion = ignore;
    }

    public void setVerbose( boolean verbose ) {
	this.s_verbose = verbose;
    }

    public void setParaPerPage( int paraPerPage ) {
	this.paraPerPage = paraPerPage;
    }

    /**
     * Sends the message with zero count and zero percentage; any throwable from the listener
     * becomes UserAbortException, which ends the loop in convertFiles and makes main2 return 2.
     */
    private void speak( String message ) {
	if ( listener == null )
	    return;
	try {
	    listener.listen( 0, 0, message );
	} catch ( Throwable ex ) { // IOException or UserAbort
	    throw new UserAbortException();
	}
    }
}
