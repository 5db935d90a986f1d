/*
 * Converts InDesign IDML and InCopy ICML files to TXLF from the command line. main2 folds the
 * options into a Configuration, a source locale and three run settings, expands the file
 * arguments, and passes the list to convertFiles on a new instance. convertFiles runs a fresh
 * IDMLFilterHandler per file, writing name.txlf and appending any failure's stack trace to
 * name.errors, so a failing file does not stop the loop. Messages go through speak to the
 * listener; an exception from the listener becomes UserAbortException, which main2 turns into exit
 * code 2. The setters must be called before convertFiles, which reads these fields for every file.
 */
package org.brarimex.filters3.idml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.brarimex.filters3.idml.v3.IDMLFilter;
import org.brarimex.filters3.idml.v3.IDMLFilterHandler;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;

// ----------------------------------------------------------------------------
/**
 * Command-line invoker for the IDMLFilterHandler.
 */
public class ConvertIDML {
	// Constants
	public static final String[] SUPPORTED_EXTENSIONS = { "idml", "icml" };

	// Members
	private ProcessStatusListener listener;
	/**
	 * Handed unchanged to every filter created in convertFiles; main2 fills it from -c and the
	 * option flags.
	 */
	private Configuration _configuration;
	/**
	 * When true, convertFiles skips a file whose .txlf exists and whose .errors file does not.
	 */
	private boolean _ignoreSuccessfulConversion = false; // only ignore input files that are already successfuly converted.
	private boolean _verbose = false;
	/**
	 * Passed to setParaPerPage on each filter; main2 accepts only values of zero or more.
	 */
	private int _paraPerPage = 0;

	/**
	 * Main entry point.
	 */
	public static void main(String[] argv) {
		// Exit codes from main2: 0 on success, 1 for usage or conversion setup errors, 2 on abort,
		// -1 for a bad config file, locale or -p number.
		System.exit(main2(argv));
	}

	public static int main2(String[] argv) {
		// Used when no -l option is given.
		Locale sourcelocale = Locale.US;
		Configuration config = new BaseConfiguration();
		boolean ignoreSuccessfulConversion = false;
		boolean verbose = false;
		int paraPerPage = 0;

		try {
			Arguments getopt = new Arguments();
			getopt.setUsage(
							new String[] {
										"Usage: ConvertIDML [-c config] [-l locale] file.idml [files...]",
										"",
										"Converts InDesign IDML and InCopy ICML documents to TXLF. Results are written to <"
												+ " file>.txlf.",
										"",
										"Options:",
										"\t-c config: configuration file.",
										"\t-l locale: specifies source file locale, eg 'fr_CA'.",
										"\t-b: treat <Br> as inline tag (default is external).",
										"\t-D: extract hidden text.",
										"\t-H: extract all hidden layers.", "\t-L: don't extract locked layers.",
										"\t-n name1,name2,...: extract the hidden, non-locked layers with the given names.",
										"\t-p num: number of paragraphs per page.", "\t-i: ignore input file if TXLF already exists.",
										"\t-d: debug flag.",
										"\t-v: verbose mode.", "\t-V: validate TXLF files.", "\t-h: show this help.", "" });


			// Option letters listed here take a value, which their case reads with
			// getStringParameter.
			getopt.parseArgumentTokens(argv, new char[] { 'c', 'l', 'n', 'p', 'x' });
			int c;
			while ( (c = getopt.getArguments()) != -1 ) {
				switch ( c ) {
					case 'c': {
						String temp = getopt.getStringParameter();
						if ( !new File(temp).exists() ) {
							System.err.println("Config file `" + temp + "' does not exist.\n");
							getopt.printUsage();
							return -1;
						}
						// The config object is replaced, so properties set by flags appearing
						// before -c in argv are dropped; -c must come first for them to take
						// effect.
						config = (new PropertiesConfiguration(temp));
						break;
					}
					case 'd': {
						config.setProperty("filter.extractor.debug", "true");
						break;
					}
					case 'D': {
						config.setProperty("idml.extractHiddenText", "true");
						break;
					}
					case 'H': {
						config.setProperty("idml.extractHiddenLayers", "true");
						break;
					}
					case 'L': {
						config.setProperty("idml.extractLockedLayers", "false");
						break;
					}
					case 'V': {
						config.setProperty("filter.extractor.validate", "true");
						break;
					}
					case 'n': {
						String temp = getopt.getStringParameter();
						config.setProperty("idml.extractableHiddenLayers", temp.trim());
						break;
					}
					case 'b': {
						config.setProperty("idml.br.set.external", "false");
						break;
					}
					case 'l': {
						String temp = getopt.getStringParameter();
						// An invalid locale stops the run with -1 before any file is touched.
						if ( Locale.checkLocale(temp) ) {
							sourcelocale = Locale.makeLocale(temp);
						}
						else {
							System.err.println("Invalid locale -l " + temp + ", specify as XX-YY.\n");
							getopt.printUsage();
							return -1;
						}
						break;
					}
					case 'p': {
						String temp = getopt.getStringParameter();
						try {
							// A negative value is rethrown as NumberFormatException so it shares
							// the error path with non-numeric input; 0 is accepted.
							paraPerPage = Integer.parseInt(temp);
							if (paraPerPage < 0)
								throw new NumberFormatException();
						}
						catch (NumberFormatException ex) {
							System.err.println("Invalid number -p " + temp + ", specify a positive int.\n");
							getopt.printUsage();
							return -1;
						}
						break;
					}
					case 'i': {
						ignoreSuccessfulConversion = true;
						break;
					}
					case 'v': {
						verbose = true;
						break;
					}
					// -h and any unrecognized letter both print usage and return 1.
					case 'h':
					default: {
						getopt.printUsage();
						return 1;
					}
				}
			}

			// look for IDML/ICML files to process
			List<String> fileNames = getopt.getAllFiles();
			// Keeps only names matching the idml or icml extensions; if nothing remains, the run
			// ends with exit code 1.
			fileNames = DirectoryUtils.enumerateFiles(fileNames, SUPPORTED_EXTENSIONS);
			if ( fileNames.size() == 0 ) {
				System.err.println("No input files found.\n");
				getopt.printUsage();
				return 1;
			}

			// One file prints "Converting 1 file."; three print "Converting 3 files.".
			System.err.println("Converting " + fileNames.size() + " file"
					+ (fileNames.size() == 1 ? "" : "s") + ".");
			ConvertIDML converter = new ConvertIDML();
			converter.setConfiguration(config);
			converter.setListener(new CommandLineListener());
			// Fields are set directly because main2 is inside the class.
			converter._ignoreSuccessfulConversion = ignoreSuccessfulConversion;
			converter._verbose = verbose;
			converter._paraPerPage = paraPerPage;
			converter.convertFiles(fileNames, sourcelocale);

			return 0;
		}
		catch (final UserAbortException ex) {
			System.err.println("Aborted");
			return 2;
		}
		catch (final Throwable ex) {
			ex.printStackTrace();
			return 1;
		}
	}

	/**
	 * Converts each IDML/ICML file to TXLF.
	 * @param fileNames list of IDML/ICML filenames.
	 * @param sourcelocale the source language locale.
	 */
	public void convertFiles(List<String> fileNames, final Locale sourcelocale) {

		for (String fileName : fileNames) {
			// Missing inputs are reported and skipped without touching any output files.
			if ( !new File(fileName).exists() ) {
				speak("File " + fileName + " does not exist, skipping.");
				continue;
			}

			String txlfFileName = fileName + ".txlf";
			String errorsFile = fileName + ".errors";

			if (_ignoreSuccessfulConversion) {
				//check that TXLF file already exists, and errors file does not already exist.
				//"hello.idml" --> "hello.idml.txlf"
				if (new File(txlfFileName).exists() &&
						!new File(errorsFile).exists()) {
					continue; // skip input file, no need to convert;
				}
			}
			// delete existing files:
			new File(txlfFileName).delete();
			new File(errorsFile).delete();

			// Start time for the verbose timing message printed after the conversion.
			long start = System.currentTimeMillis();
			if ( _verbose ) {
				speak(("Converting " + fileName));
			}

			try {
				// A new filter per file; only the configuration, listener, locale and paragraph
				// count are shared across files.
				IDMLFilter filter = new IDMLFilterHandler();
				filter.setConfiguration(_configuration);
				filter.setListener(listener);
				filter.setIDMLFile(fileName);
				filter.setSourceLocale(sourcelocale);
				filter.setTargetFile(txlfFileName);
				filter.setParaPerPage(_paraPerPage);

				// processFile must run before save writes the XLIFF document to the .txlf path;
				// dispose then frees that document.
				filter.processFile();
				// Save the new XLIFF document
				filter.save(txlfFileName);
				// Destroy the structure
				filter.getXliffDocument().dispose();
			}
			catch (final Throwable ex) {
				// Catching Throwable keeps the loop going, recording the failure in the errors
				// file instead of propagating it.
				logerror(ex, errorsFile);
			}

			if ( _verbose ) {
				long now = System.currentTimeMillis();
				speak((now - start) + "ms.");
			}
			// File.length() is 0 for a missing file, so this fires only when logerror wrote
			// something during this run.
			if ((new File(errorsFile)).length() > 0) {
				speak("Errors encountered during conversion of " + fileName + ".");
				speak("Check " + errorsFile + ".");
			}
		}

		speak("Done");
	}

	/**
	 * Logs error.
	 * @param exception the exception.
	 * @param errorsFile the file the stack trace is appended to.
	 */
	private static void logerror(Throwable exception, String errorsFile) {
		// Turns the exception into its full stack trace text.
		String message = ExceptionUtils.getStackTrace(exception);

		try {
			// Opens in append mode with UTF-8; an IOException is swallowed, so a failed write
			// leaves no record.
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(
					new FileOutputStream(errorsFile, true), "UTF8"));
			writer.println(message);
			writer.close();
		}
		catch (IOException ignore) {
		}
	}

	// Accessors

	public ProcessStatusListener getListener() {
		return listener;
	}

	public void setListener(ProcessStatusListener listener) {
		this.listener = listener;
	}

	public Configuration getConfiguration() {
		return _configuration;
	}

	public void setConfiguration(Configuration configuration) {
		this._configuration = configuration;
	}


	public boolean isIgnoreSuccessfulConversion() {
		return _ignoreSuccessfulConversion;
	}

	public void setIgnoreSuccessfulConversion(boolean ignoreSuccessfulConversion) {
		this._ignoreSuccessfulConversion = ignoreSuccessfulConversion;
	}

	public boolean isVerbose() {
		return _verbose;
	}

	public void setVerbose(boolean verbose) {
		this._verbose = verbose;
	}

	public int getParaPerPage() {
		return _paraPerPage;
	}

	public void setParaPerPage(int paraPerPage) {
		this._paraPerPage = paraPerPage;
	}

	// Helpers

	/**
	 * Speaks to UI.
	 * @param message the message
	 * @throws UserAbortException when listener's listen() call throws an exception (ie aborted.)
	 */
	private void speak(String message) {
		// With no listener, every message, including "Done", is dropped.
		if ( listener == null ) return;
		try {
			listener.listen(0, 0, message);
		}
		catch (final Throwable ex) {
			// Any listener failure becomes UserAbortException, leaving convertFiles immediately;
			// main2 maps it to exit code 2.
			throw new UserAbortException();
		}
	}

}
