package org.brarimex.filters3.tools;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.merger.Merger;
import org.brarimex.filters3.postprocessor.MergePostProcessor;
import org.brarimex.filters3.postprocessor.PostProcessorFactory;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.codeset.CodesetMapper;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.foundation3.xliff.model.XliffDocument;

/**
 * Functions and application for merging TXLF/XLIFF files with the original file formats.
 */
public class Merge extends AbstractCmdTool {

	/** Configuration key for the list of post processors */
	public final static String CONFIG_MERGE_POSTPROCESSORS = "filter.merger.postprocessors";

	/** Valid types of files that can be merged */
	public static final String[] s_validTypes = new String[] { "x-regexp", "html", "xml", "x-javaprop", "x-javaprop-html",
			"x-javaprop-msg", "x-javaprop-text", "x-generic-prop" };

	private PostProcessorFactory postProcessorFactory = new PostProcessorFactory();
	private boolean overwriteOriginalFile = false;

	/**
	 * main method
	 * 
	 * @param argv arguments
	 */
	public static void main(String[] argv) {
		System.exit(main2(argv));
	}

	/**
	 * Returns 0 on success, -1 for usage errors, 1 for any other failure and 2 when the user
	 * aborts.
	 */
	public static int main2(String[] argv) {
		Configuration config = new BaseConfiguration();
		CommandLineListener listener;
		String encoding = "UTF-8";
		boolean overwriteOriginalFile = false;
		boolean forceNumericEntities = false;

		try {
			// Set up options
			Arguments getopt = new Arguments();
			getopt.setUsage(new String[] { "Usage: mergeREG [-c config] [-e encoding] file.txlf [file.txlf ...]", "",
					"Merges TXLF files extracted from XML/HTML and other text formats back to", "their original format.", "",
					"The results are written to file-<trglocale>.ext unless -a is specified.", "",
					"If a desired target encoding is given with -e and the file can not be",
					"represented in that encoding, a warning is issued and the file is written", "in UTF-8 instead.", "",
					"Options:", "\t-c config: configuration file.",
					"\t-a: overwrites the original file with the translation.",
					"\t-e encoding: IANA name of the desired target encoding", "\t   (utf-8, utf-16le, utf16-be, windows-1252)",
					"\t   See http://www.iana.org/assignments/character-sets for the full list.",
					"\t-f force use of numeric entities (&#x12AB;) when characters",
					"\t   cannot be written in the desired encoding.",
					"\t-d: write out source segments instead of target (for debugging)",
					"\t-h: show this help.", "" });

			// Parse command-line
			getopt.parseArgumentTokens(argv, new char[] { 'c', 'e' });
			for (int c; (c = getopt.getArguments()) != -1;) {
				switch (c) {
				case 'c': {
					String temp = getopt.getStringParameter();
					if (!new File(temp).exists()) {
						System.err.println("Config file `" + temp + "' does not exist.\n");
						getopt.printUsage();
						return -1;
					}
					config = new PropertiesConfiguration(temp);
					break;
				}
				case 'e': {
					String temp = getopt.getStringParameter();
					if (CodesetMapper.getJavaEncoding(temp) == null) {
						// Accept "utf8" as an alias of UTF-8
						if (!temp.equalsIgnoreCase("utf8")) {
							System.err.println("-e " + temp + " is not a valid IANA encoding.\n");
							getopt.printUsage();
							return -1;
						} else {
							temp = "UTF-8";
						}
					}

					encoding = temp;
					break;
				}
				case 'd':
					config.setProperty("filter.merger.mergetosource", "true");
					break;
				case 'f':
					forceNumericEntities = true;
					break;
				case 'a':
					overwriteOriginalFile = true;
					break;
				default:
					if (c != 'h') {
						System.err.println("Unrecognized option -" + (char) c + ".\n");
					}
					getopt.printUsage();
					return -1;
				}
			}

			List<String> fileNames = getopt.getAllFiles();
			// Check for directory and seek all txlf files within directory.
			fileNames = DirectoryUtils.enumerateFiles(fileNames, new String[] { "txlf" });
			if (fileNames.size() == 0) {
				System.err.println("No input files found.\n");
				getopt.printUsage();
				return -1;
			}

			Merge merger = new Merge();
			merger.setConfiguration(config);
			listener = new CommandLineListener();
			merger.setListener(listener);
			merger.setOverwriteOriginalFile(overwriteOriginalFile);
			merger.mergeFiles(fileNames, encoding, forceNumericEntities);
		} catch (UserAbortException ex) {
			System.err.println("Aborted by user.");
			return 2;
		} catch (Throwable ex) {
			ex.printStackTrace();
			return 1;
		}
		return 0;
	}

	/**
	 * Takes TXLF documents and merges them with the original format.
	 * 
	 * @param filenames filenames of the TXLF files to be merged
	 * @param encoding the IANA encoding of the final document.
	 * @param forceNumericEntities whether or not to force numeric character entities if the target cannot fit in
	 *        desired encoding
	 */
	public void mergeFiles(List<String> filenames, String encoding, boolean forceNumericEntities) throws IOException {

		Merger merger = new Merger();
		merger.setConfiguration(getConfiguration());
		merger.setListener(getListener());
		merger.setForceNumericEntities(forceNumericEntities);

		int max = filenames.size();
		for (int i = 0; i < max; i++) {
			String filename = filenames.get(i);
			XliffDocument doc = null;

			try {
				doc = new XliffDocument(new File(filename));
				if (!ArrayUtils.contains(s_validTypes, doc.getDatatype())) {
					speak(i, max, filename + " was not extracted with regexp filter (datatype=" + doc.getDatatype()
							+ "), ignoring.");
					continue;
				}

				// The output name is the TXLF name without its extension, with the target locale
				// inserted; for example "doc.html.txlf" with target locale fr_FR gives
				// "doc-fr_FR.html".
				String newFilename = createNewFilename(filename, doc.getTargetLocale());

				merger.writeDocument(doc, newFilename, encoding);

				// Post processors get the encoding actually used for writing, which can differ
				// from the one requested when the text did not fit.
				postProcess(newFilename, doc.getTargetLocale(), merger.getEffectiveTargetEncoding(), getConfiguration());

				if (isOverwriteOriginalFile()) {
					File newFile = new File(newFilename);
					// The final name is the TXLF name without its extension, for example
					// "doc.html.txlf" becomes "doc.html".
					String finalFilename = FilenameUtils.removeExtension(filename);
					File finalFile = new File(finalFilename);
					FileUtils.copyFile(newFile, new File(finalFilename));
					// The locale-named copy is deleted only when the copy matches it byte for
					// byte; otherwise both files stay.
					if (FileUtils.contentEquals(newFile, finalFile)) {
						FileUtils.deleteQuietly(newFile);
					}
				}

				generateExtractionProgressMessage(i, max);
			} catch (UserAbortException ex) {
				throw ex;
			} finally {
				// clean up aggressively
				if (doc != null) {
					doc.dispose();
				}
			}
		}

		speak(0, 100, "Done");
	}

	private String createNewFilename(String filename, Locale locale) {

		String result = FilenameUtils.removeExtension(filename);
		String basename = FilenameUtils.removeExtension(result);
		String extension = FilenameUtils.getExtension(result);
		if (locale == null) {
			// Without a target locale "xx" stands in for the locale, so "a.xml.txlf" becomes
			// "a-xx.xml".
			result = basename + "-xx." + extension;
		} else {
			result = basename + "-" + locale + "." + extension;
		}
		return result;
	}

	/**
	 * Performs all specified post processors on the generated file. Each post processor is registered by setting a
	 * value for the configuration property <code>filter.merger.postprocessors</code>.
	 * 
	 * @param file the output of the <code>Merger</code>
	 * @param targetLocale the target locale for this file.
	 * @param encoding the Java encoding in which this file is written.
	 * @param config the configuration in which the post processors are run.
	 * 
	 * @throws IOException
	 */
	public void postProcess(String file, Locale targetLocale, String encoding, Configuration config)
			throws IOException {
		String[] postProcessors = config.getStringArray(CONFIG_MERGE_POSTPROCESSORS);
		if (ArrayUtils.isEmpty(postProcessors)) {
			return;
		}

		for (String name : postProcessors) {
			if (StringUtils.isEmpty(name)) {
				continue;
			}

			// Processors run in the order listed in the configuration, all on the same file; blank
			// names are skipped.
			MergePostProcessor processor = postProcessorFactory.getPostProcessor(name, config);
			processor.setListener(getListener());
			processor.setConfiguration(config);
			processor.process(file, targetLocale, encoding);
		}
	}

	private void generateExtractionProgressMessage(int currentFileIndex, int totalFileCount) {
		int ordinalFileNumber = currentFileIndex + 1;
		// Under 100 files every tenth file is reported, otherwise every hundredth; for 250 files
		// that is files 100 and 200.
		if ((totalFileCount < 100 && ordinalFileNumber % 10 == 0) || ordinalFileNumber % 100 == 0) {
			speak(ordinalFileNumber, totalFileCount,
					"Merged " + ordinalFileNumber + " files out of " + totalFileCount + ".");
		}
	}

	public boolean isOverwriteOriginalFile() {
		return overwriteOriginalFile;
	}

	public void setOverwriteOriginalFile(boolean overwriteOriginalFile) {
		this.overwriteOriginalFile = overwriteOriginalFile;
	}

}
