/*
 * Merges translated TXLF files back into their source INX files: main2 parses the source and
 * target locales, an optional font-mapping file, a configuration and an overwrite flag, then
 * passes the enumerated .txlf files to merge. merge reuses one IndesignAligner for every file,
 * feeding it the locales, the INX named by stripping .txlf, the parsed XliffDocument and the font
 * map, then aligns into a locale-tagged output name. The aligner is reinitiated and the document
 * disposed after each file, even when that file is skipped or fails. Progress goes through speak,
 * where a listener I/O failure aborts the run.
 */
package org.brarimex.filters3.inx;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.inx.merge.IndesignAligner;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.foundation3.xliff.model.XliffDocument;

/**
 * This class apply a Txlf file containing translated indesign segments back
 * into the original indesign file to produce a target indesign file.
 */
public class MergeINX {

    /**
     * Receives per-file progress; when null, merge runs silently.
     */
    private ProcessStatusListener listener;

    private Configuration configuration;

    /**
     * When true, the aligned output replaces the original INX file after each merge.
     */
    private boolean overwriteOriginalFile;

    /**
     * Datatype values accepted from a TXLF; any other datatype marks a file that the INX filter
     * did not produce, and merge skips it.
     */
    public static final String[] s_validTypes = { "inx", "x-inx" }; //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Default for MergeINX.
     */
    public MergeINX() {
    }

    /**
     * Main does relatively little work, just delegates to {@link #main2}.
     * 
     * @param argv
     * @throws Exception
     */
    public static void main( String[] argv ) throws Exception {
	System.exit( main2( argv ) );
    }

    /**
     * Returns 0 on completion, -1 for a usage problem or help, 2 on a listener abort, and 1 for
     * any other exception.
     */
    public static int main2( String[] argv ) {
	Configuration config = new BaseConfiguration();
	Locale sourceLocale = null;
	Locale targetLocale = null;
	String fontMappingFile = null;
	boolean overwriteOriginalFile = false;
	try {
	    Arguments getopt = new Arguments();
	    getopt.setUsage( new String[] {
		"Usage: MergeINX [-c config] -l locale -p targetlocale -f fontmapping.xml file.inx.txlf [files]", //$NON-NLS-1$
		"",
		"Merges TXLF files into the original INX to produce translated INX files.", //$NON-NLS-1$
		"The results are written to file-<trglocale>.inx unless -a is specified.", //$NON-NLS-1$
		"",
		"Options:", //$NON-NLS-1$
		"\t-c config: configuration file", //$NON-NLS-1$
		"\t-f fontmapping.xml: path to target-language-specific font mappings", //$NON-NLS-1$
		"\t\tsee ~ap/properties/inx/fontmapping.xml", //$NON-NLS-1$
		"\t-l locale: the source locale to use for font mapping", //$NON-NLS-1$
		"\t-p targetlocale: the target locale to use for font mapping", //$NON-NLS-1$
		"\t-a: overwrites the original file with the translation.", //$NON-NLS-1$
		"\t-h: show this help.", //$NON-NLS-1$
		"" } ); //$NON-NLS-1$

	    // parse command line
	    int option;
	    // Only c, f, l and p take a value; a and h are plain flags.
	    getopt.parseArgumentTokens( argv, new char[] { 'c', 'f', 'l', 'p' } );
	    while ( ( option = getopt.getArguments() ) != -1 ) {
		switch ( option ) {
		    case 'c':
			String temp = getopt.getStringParameter();
			if ( !new File( temp ).exists() ) {
			    System.err.println( "Config file `" + temp + "' does not exist.\n" ); //$NON-NLS-1$ //$NON-NLS-2$
			    getopt.printUsage();
			    return -1;
			}
			config = new PropertiesConfiguration( temp );
			break;

		    case 'l':
			temp = getopt.getStringParameter();
			// Each locale is checked with checkLocale before makeLocale, so an invalid code gives
			// the usage and -1 rather than an exception.
			if ( Locale.checkLocale( temp ) )
			    sourceLocale = Locale.makeLocale( temp );
			else {
			    System.err.println( "Invalid locale -l " + temp + ", specify as XX-YY.\n" ); //$NON-NLS-1$ //$NON-NLS-2$
			    getopt.printUsage();
			    return -1;
			}
			break;

		    case 'p':
			temp = getopt.getStringParameter();
			if ( Locale.checkLocale( temp ) )
			    targetLocale = Locale.makeLocale( temp );
			else {
			    System.err.println( "Invalid locale -p " + temp + ", specify as XX-YY.\n" ); //$NON-NLS-1$ //$NON-NLS-2$
			    getopt.printUsage();
			    return -1;
			}
			break;

		    case 'f':
			fontMappingFile = getopt.getStringParameter();
			break;

		    case 'a':
			overwriteOriginalFile = true;
			break;

		    // Falls through into the help case: an unknown option prints its error, then the
		    // usage, and returns -1.
		    default:
			System.err.println( "Unrecognized option -" + ( char ) option + ".\n" ); //$NON-NLS-1$ //$NON-NLS-2$
		    case 'h':
			getopt.printUsage();
			return -1;
		}
	    }

	    // just make sure they supplied required stuff
	    if ( sourceLocale == null ) {
		// Both locales are mandatory, unlike the font mapping checked below.
		System.err.println( "Missing -l locale.\n" ); //$NON-NLS-1$
		getopt.printUsage();
		return -1;
	    }

	    if ( targetLocale == null ) {
		System.err.println( "Missing -p targetlocale.\n" ); //$NON-NLS-1$
		getopt.printUsage();
		return -1;
	    }

	    // optional but reference a file must exist.
	    if ( StringUtils.isBlank( fontMappingFile ) ) {
		// A missing -f only prints a notice and the run continues with a null font mapping, while
		// a named file that does not exist stops the run.
		System.err.println( "Missing -f fontmapping.xml.\n" ); //$NON-NLS-1$
	    } else if ( !new File( fontMappingFile ).exists() ) {
		System.err.println( "Fontmapping file `" + fontMappingFile + "' does not exist.\n" ); //$NON-NLS-1$ //$NON-NLS-2$
		getopt.printUsage();
		return -1;
	    }

	    List< String > fileNames = getopt.getAllFiles();
	    // This check runs before enumeration, so it only rejects a command line with no file
	    // arguments; if filtering for txlf leaves an empty list, the run still goes ahead with
	    // zero merges.
	    if ( fileNames.size() == 0 ) {
		System.err.println( "No input files found.\n" ); //$NON-NLS-1$
		getopt.printUsage();
		return -1;
	    }

	    // collect the txlf files to merge
	    String[] exts = new String[] { "txlf" }; //$NON-NLS-1$
	    fileNames = DirectoryUtils.enumerateFiles( fileNames, exts );

	    System.err.println( "Merging " + fileNames.size() + " file" + ( fileNames.size() == 1 ? "" : "s" ) + "." ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	    MergeINX mergeInx = new MergeINX();
	    mergeInx.setConfiguration( config );
	    mergeInx.setListener( new CommandLineListener() );
	    mergeInx.setOverwriteOriginalFile( overwriteOriginalFile );

	    mergeInx.merge( fileNames, sourceLocale, targetLocale, fontMappingFile );

	    return 0;
	} catch ( UserAbortException ex ) {
	    System.err.println( "Aborted" );
	    return 2;
	} catch ( Throwable ex ) {
	    ex.printStackTrace();
	    return 1;
	}
    }

    /**
     * Apply each TXLF in fileNames to the original file.
     * 
     * @param filenames
     *            are named 'foo.inx.txlf' where 'foo.inx' is the original file.
     * @param sourceLocale
     *            source language of the document.
     * @param targetLocale
     *            target language for font conversion
     * @throws IOException
     */
    public void merge( List< String > filenames, Locale sourceLocale, Locale targetLocale, String fontMappingFile )
	throws IOException {
	// One aligner serves every file, and the finally block calls reinitiate so state from one file
	// does not carry into the next.
	IndesignAligner merger = new IndesignAligner();
	merger.setConfiguration( getConfiguration() );
	int max = filenames.size();

	for ( int i = 0; i < max; i++ ) {
	    String sourceFile = filenames.get( i );
	    XliffDocument xliffDocument = null;

	    try {
		String xliffFileName = sourceFile;
		// Strips only the last extension, so foo.inx.txlf maps to the original foo.inx.
		String inxFileName = FilenameUtils.removeExtension( sourceFile );

		if ( !new File( inxFileName ).exists() ) {
		    speak( i, max, "File " + inxFileName + " for " + xliffFileName + " not found, ignoring." );
		    continue;
		}

		merger.setSourceLang( sourceLocale );
		merger.setTargetLang( targetLocale );
		merger.setInxFileName( inxFileName );
		merger.setInxStream( new FileInputStream( inxFileName ) );

		xliffDocument = new XliffDocument( new File( xliffFileName ) );
		// check that the txlf was extracted with this filter.
		if ( !ArrayUtils.contains( s_validTypes, xliffDocument.getDatatype() ) ) {
		    // A TXLF whose datatype is not inx or x-inx is reported and skipped, and the finally
		    // block still cleans up after it.
		    speak( i, max, sourceFile + " was not extracted with INX filter (datatype=" + xliffDocument.getDatatype() + "), ignoring." );
		    continue;
		}

		merger.setXliffDocument( xliffDocument );

		// With no -f value, the aligner gets no font map stream.
		if ( fontMappingFile != null ) {
		    merger.setFontMapStream( new FileInputStream( fontMappingFile ) );
		}

		// The aligner always writes to the locale-tagged name first, for example foo-<locale>.inx.
		String newFilename = createNewFilename( sourceFile, targetLocale );
		merger.setTargetInxFileName( newFilename );
		merger.align();

		if ( isOverwriteOriginalFile() ) {
		    // Overwriting deletes foo.inx and then moves the aligned output onto that name;
		    // moveFile throws when the destination already exists, which is why the delete comes
		    // first.
		    String finalFilename = FilenameUtils.removeExtension( xliffFileName );
		    File origFile = new File( finalFilename );
		    if ( origFile.exists() )
			origFile.delete();
		    FileUtils.moveFile( new File( newFilename ), new File( finalFilename ) );
		    newFilename = finalFilename;
		}
		// A null message reports only the count and percentage for this file.
		speak( i, max, null );

	    } finally {
		merger.reinitiate();
		if ( xliffDocument != null )
		    xliffDocument.dispose();
	    }
	}

	// The final report is sent as count 0 of 100, so its percentage is 0.
	speak( 0, 100, "Done" );
    }

    /**
     * Drops .txlf, then splits the rest into base name and extension and inserts the locale
     * between them: foo.inx.txlf gives foo-<locale>.inx with a target locale, or foo-xx.inx with
     * null.
     */
    private String createNewFilename( String filename, Locale locale ) {
	String result = FilenameUtils.removeExtension( filename );
	String basename = FilenameUtils.removeExtension( result );
	String extension = FilenameUtils.getExtension( result );

	if ( locale == null ) {
	    result = basename + "-xx." + extension;
	} else {
	    result = basename + "-" + locale + "." + extension;
	}
	return result;
    }

    public ProcessStatusListener getListener() {
	return listener;
    }

    public void setListener( ProcessStatusListener listener ) {
	this.listener = listener;
    }

    public Configuration getConfiguration() {
	return configuration;
    }

    public void setConfiguration( Configuration configuration ) {
	this.configuration = configuration;
    }

    private void speak( int count, int max, String message ) {
	if ( listener == null )
	    return;
	// The percentage is count times 100 over max, truncated: file index 3 of 4 gives 75, and a max
	// of 0 gives 0 instead of a division by zero.
	int percentage = max == 0 ? 0 : ( int ) ( ( ( count ) * 100.0 ) / max );

	try {
	    // An IOException from the listener becomes UserAbortException, which leaves merge and
	    // makes main2 return 2.
	    listener.listen( count, percentage, message );
	} catch ( IOException ex ) {
	    throw new UserAbortException();
	}
    }

    public boolean isOverwriteOriginalFile() {
	return overwriteOriginalFile;
    }

    public void setOverwriteOriginalFile( boolean overwriteOriginalFile ) {
	this.overwriteOriginalFile = overwriteOriginalFile;
    }
}
