package org.brarimex.filters3.msoffice;

import com.aspose.slides.Presentation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.msoffice.common.AsposeFactory;
import org.brarimex.filters3.msoffice.powerpoint.PresentationWriter;
import org.brarimex.filters3.msoffice.powerpoint.formatdetection.PresentationFormatHelper;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;

/**
 * Converts Powerpoint documents to editable formats. Standalone interface.
 */

public class ConvertPPT extends AbstractOfficeExtractor {

	/**
	 * Extensions supported by this program.
	 */

	public static final String EXTENSIONS[] = PresentationFormatHelper.getSupportedExtensions().toArray(new String[0]);

	/**
	 * Logger for this class.
	 */
	private static final Log _logger = LogFactory.getLog(ConvertPPT.class);

	// -------------------------------------------------------------------
	// Public static methods
	// -------------------------------------------------------------------

	public static void main(String[] argv) {
		System.exit(main2(argv));
	}

	/**
	 * Returns 0 after convert and -1 for every option or input problem, including help, an unknown
	 * option and no input files. An unexpected exception returns 1 and a user abort returns 2.
	 */
	public static int main2(String[] argv) {
		// Starts empty; only -c replaces it, so without that option PresentationWriter receives a
		// configuration with no properties.
		Configuration config = new BaseConfiguration();

		Locale locale = Locale.US;
		boolean debug = false;
		int paraPerPage = 0;
		boolean ignoreSuccessfulConversion = false;

		try {
			Arguments getopt = new Arguments();
			getopt.setUsage(new String[] { "Usage: ConvertPPT [-c config] [-l locale] file.ppt[x] [files...]", "",
					"Converts Powerpoint documents to XLIFF. Results are written to < file>.txlf.",
					"Supported extensions are .ppt, .pptx, .ppsx, .ppsm, .pptm, .pot, .potm, and .potx", "", "Options:",
					"\t-c config: configuration file",
					"\t-l locale: specifies source file locale, eg 'fr_CA'. Default='" + locale + "'.",
					"\t-p num: paragraphs per page.", "\t-i: ignore input file if TXLF already exists",
					"\t-d: debug flag.", "\t-h: show this help.", "", });
			getopt.parseArgumentTokens(argv, new char[] { 'c', 'l', 'p' });

			int code;
			while ((code = getopt.getArguments()) != -1) {
				switch (code) {
				case 'c': { /* Configuration */
					String temp = getopt.getStringParameter();
					if (!new File(temp).exists()) {
						System.err.println("Config file `" + temp + "' does not exist.\n");
						getopt.printUsage();
						return -1;
					}
					config = new PropertiesConfiguration(temp);
					continue;
				}
				case 'd': /* Debug flag */
					debug = true;
					continue;
				case 'i': /* Ignore input if TXLF file already exists */
					ignoreSuccessfulConversion = true;
					continue;
				case 'l': { /* Locale */
					String temp = getopt.getStringParameter();
					if (!Locale.checkLocale(temp)) {
						System.err.println("Invalid locale -l " + temp + ", specify as XX-YY.\n");
						getopt.printUsage();
						return -1;
					} else {
						locale = Locale.makeLocale(temp);
						continue;
					}
				}
				case 'p': { /* Number of paragraphs per page */
					int num = 0;
					String temp = getopt.getStringParameter();
					try {
						// A negative count is thrown into the same catch as bad text, so "-p 0"
						// passes and "-p -2" returns -1.
						num = Integer.parseInt(temp);
						if (num < 0)
							throw new NumberFormatException();
						paraPerPage = num;
					} catch (NumberFormatException ne) {
						System.err.println("Invalid number -p " + temp + ", specify a positive int.\n");
						getopt.printUsage();
						return -1;
					}
					continue;
				}
				case 'h': /* Print help */
				default: {
					if (code != 'h')
						System.err.println("Unrecognized option -" + (char) code + ".\n");
					getopt.printUsage();
					return -1;
				}
				}
			}

			List<String> fileNames = getopt.getAllFiles();
			fileNames = DirectoryUtils.enumerateFiles(fileNames, EXTENSIONS);
			if (fileNames.size() == 0) {
				System.err.println("No input files found.\n");
				getopt.printUsage();
				return -1;
			}

			System.err.println("Converting " + fileNames.size() + " file" + (fileNames.size() == 1 ? '.' : "s."));

			ConvertPPT converter = new ConvertPPT();
			converter.setDebug(debug);

			converter.setConfiguration(config);
			converter.setListener(new CommandLineListener());
			converter.setIgnoreSuccessfullConversion(ignoreSuccessfulConversion);
			converter.setParaPerPage(paraPerPage);
			converter.convert(fileNames, locale);
			return 0;
		} catch (UserAbortException ue) {
			System.err.println("Aborted.");
			return 2;
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
	}

	private static AsposeFactory getAsposeFactory() {
		AsposeFactory result = new AsposeFactory();

		// An IOException from setting the licence becomes a RuntimeException. convert calls this
		// before its loop, so main2's catch turns it into exit code 1.
		final InputStream licence = ConvertPPT.class.getClassLoader().getResourceAsStream("aspose.license");
		try {
			result.setSlidesLicenseFile(licence);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		return result;
	}

	/**
	 * Processes names in order with index i and total max for progress. Each file runs inside its
	 * own try, so a failure affects only that file.
	 */
	public void convert(List<String> fileNames, Locale locale) {

		final AsposeFactory asposeFactory = getAsposeFactory();

		int max = fileNames.size();
		for (int i = 0; i < max; i++) {
			String fileName = fileNames.get(i);
			speak(i, max, null, _logger);
			// Check for errors and whether file exists
			if (!new File(fileName).exists()) {
				speak(i, max, "File " + fileName + " does not exist, skipping.", _logger);
				continue;
			}

			// Skip files already converted without errors
			if (getIgnoreSuccessfullConversion() && new File(fileName + ".txlf").exists()
					&& !(new File(fileName + ".errors")).exists()) {
				continue;
			}

			File errorFile = new File(fileName + ".errors");
			String errorFileName = errorFile.getAbsolutePath();
			// Clears an earlier run's errors file so the next -i check reflects this run.
			FileUtils.deleteQuietly(errorFile);

			InputStream in = null;
			Presentation presentation = null;
			PresentationWriter writer = null;
			try {
				File presentationFile = new File(fileName);
				// The format check runs before the file is opened. An unsupported file throws here
				// and is recorded like any other failure.
				if (!PresentationFormatHelper.isSupported(presentationFile)) {
					throw new RuntimeException("Unsupported presentation format for " + fileName);
				}
				in = new FileInputStream(presentationFile);
				presentation = asposeFactory.createPresentationInstance(in);

				writer = new PresentationWriter(presentation, locale, fileName);
				writer.addPowerPointConfiguration(getConfiguration());
				writer.write(getParaPerPage());
				writer.save(new File(fileName + ".txlf"));
				writer.getXliffDocument().dispose();
				writer = null;

				generateExtractionProgressMessage(i, max, _logger);
			} catch (Exception ne) {
				// The error goes to the errors file, the stack trace to stderr only in debug mode,
				// and a summary with the errors file path goes to speak.
				logError(ne, errorFile);
				if (getDebug())
					ne.printStackTrace();
				speak(i, max,
						"Conversion of " + fileName + " failed: " + ne.getMessage() + "\nCheck " + errorFileName + ".",
						_logger);
			} finally {

				// Runs on success and failure alike: the stream is closed, a close error is
				// logged, and any created presentation is disposed.
				if (in != null) {
					try {
						in.close();
					} catch (IOException ioe) {
						logError(ioe, errorFile);
					}
				}
				if (presentation != null) {
					presentation.dispose();
				}
			}
		}
		speakDone("Done");
	}
}
