package org.brarimex.filters3.idml;

import java.io.File;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.brarimex.filters3.idml.v3.IDMLDTPAlignmentHandler;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;

/**
 * Command-line invoker for the IDMLDTPAlignmentHandler.
 */
public class AlignDTPdIDML {
	// Members
	private ProcessStatusListener listener;
	private Configuration configuration;

	/**
	 * Main entry point.
	 */
	public static void main(String[] argv) {
		// The process exit status is whatever main2 returns, so callers can test it.
		System.exit(main2(argv));
	}

	/**
	 * Main entry point, returning the exit code.
	 * @return Exit code: 0 if no error, other if error.
	 */
	public static int main2(String[] argv) {
		Configuration config = new BaseConfiguration();
		try {
			Arguments getopt = new Arguments();
			getopt.setUsage(new String[] {
				"Usage: AlignDTPdIDML [-c config] file.idml.txlf file-dtp.idml",
				"",
				"Aligns segments from a DTP'd IDML file back into the original file's TXLF.",
				"The results are written to file.idml.txlf.",
				"",
				"Options:",
				"\t-c config: configuration file",
				"\t-h: show this help.",
				""});
			// Only -c takes a parameter here, so any other letter is read as a flag and falls to
			// the default branch.
			getopt.parseArgumentTokens(argv, new char[] {'c'});
			int c;
			while ((c = getopt.getArguments()) != -1) {
				switch (c) {
					case 'c': {
						String temp = getopt.getStringParameter();
						if (!new File(temp).exists()) {
							System.err.println("Config file `" + temp + "' does not exist.\n");
							getopt.printUsage();
							// A missing config file returns -1, which the JVM reports as exit
							// status 255, unlike the 1 used for other usage errors.
							return -1;
						}
						config = (new PropertiesConfiguration(temp));
						break;
					}
					default: {
						// -h prints usage without an error line but still exits with 1.
						if (c != 'h')
							System.err.println("Unrecognized option -" + (char)c + ".\n");
						getopt.printUsage();
						return 1;
					}
				}
			}

			List<String> fileNames = getopt.getAllFiles();
			// Exactly two file arguments are required, in the order TXLF then IDML; any other
			// count prints this same message.
			if (fileNames.size() != 2) {
				System.err.println("No input files found.\n");
				getopt.printUsage();
				return 1;
			}

			String txlfFile = fileNames.get(0);
			String idmlFile = fileNames.get(1);
			if (!txlfFile.endsWith(".txlf")) {
				System.err.println("Specify TXLF file as first file argument.\n");
				getopt.printUsage();
				return 1;
			}
			if (!idmlFile.endsWith(".idml")) {
				System.err.println("Specify DTP'd IDML file as second file argument.\n");
				getopt.printUsage();
				return 1;
			}

			System.err.println("Aligning " + idmlFile + " with " + txlfFile + "...");
			AlignDTPdIDML aligner = new AlignDTPdIDML();
			aligner.setConfiguration(config);
			aligner.setListener(new CommandLineListener());
			// The result goes to the TXLF name with "-dtp.txlf" appended, not back into the TXLF
			// file itself.
			aligner.alignFiles(txlfFile, idmlFile);

			// Done
			return 0;
		}
		catch (UserAbortException ex) {
			System.err.println("Aborted");
			return 2;
		}
		catch (Throwable ex) {
			ex.printStackTrace();
			return 1;
		}
	}

	/**
	 * Sets configuration.
	 * @param configuration the configuration.
	 */
	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}

	/**
	 * Sets process status listener.
	 * @param listener the listener.
	 */
	public void setListener(ProcessStatusListener listener) {
		this.listener = listener;
	}

	/**
	 * Aligns a DTP'd IDML file back into the original TXLF file.
	 * @param txlfFile the original TXLF file
	 * @param idmlFile the DTP'd IDML file; the result is written to txlfFile + "-dtp.txlf"
	 */
	public void alignFiles(String txlfFile, String idmlFile) {
		IDMLDTPAlignmentHandler handler = new IDMLDTPAlignmentHandler(txlfFile);
		handler.setListener(listener);
		handler.setConfiguration(configuration);
		handler.setIDMLFile(idmlFile);
		// For example "a.idml.txlf" yields "a.idml.txlf-dtp.txlf".
		handler.setTargetFile(txlfFile + "-dtp.txlf");
		handler.processFile();
		speak("Done.");
	}

	/**
	 * Speaks to UI.
	 * @param message the message
	 * @throws UserAbortException when listener's listen() call throws an exception (ie aborted.)
	 */
	private void speak(String message) {
		// Without a listener messages are dropped silently.
		if (listener == null)
			return;
		try {
			listener.listen(0, 0, message);
		}
		catch (Throwable ex) {
			// Any failure of the listener is treated as a user abort, and the original exception
			// is discarded.
			throw new UserAbortException();
		}
	}
}
