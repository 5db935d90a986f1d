/*
 * Command-line tool that accepts all tracked revisions in Word documents and turns revision
 * tracking off, saving each file under its own name. main2 parses the options, expands the given
 * paths into doc and docx files, and passes the list to processFiles. For each file, processFiles
 * moves the original to a "tmp"-prefixed sibling, loads that copy through an Aspose factory and
 * saves the result to the original path. Messages go to an optional listener, and a listener
 * IOException becomes a UserAbortException.
 */
package org.brarimex.filters3.msoffice;

import com.aspose.words.Document;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.msoffice.common.AsposeFactory;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;

public class AcceptTrackedChanges {

	public static final String[] SUPPORTED_EXTENSIONS = {
			"doc",
			"docx" };

	private static final Log _logger = LogFactory.getLog(AcceptTrackedChanges.class);

	public AcceptTrackedChanges() {
		super();
	}

	public static void main(String[] argv) {
		System.exit(main2(argv));
	}

	/**
	 * Returns the exit code instead of exiting: 0 on success, 2 when the user aborts, and 1 for a
	 * bad option, an empty file list or any other exception.
	 */
	public static int main2(String[] argv) {
		boolean verbose = false;

		try {
			// Get what user has given in args
			Arguments getopt = new Arguments();
			getopt.setUsage(new String[] {
					"Usage: AcceptTrackedChanges [-v] file.doc[x] [files...]",
					"",
					"Accepts tracked changes in Word documents and saves the files back to disk",
					"with change tracking disabled.", "", "Options:",
					"\t-v: verbose mode", "\t-h: show this help.", "", });
			getopt.parseArgumentTokens(argv, new char[] {});

			int c;
			// Any option other than -v prints the usage and stops with code 1.
			while ((c = getopt.getArguments()) != -1) {
				switch (c) {
				case 'v':
					verbose = true;
					break;
				default:
					getopt.printUsage();
					return 1;
				}
			}

			List<String> fileNames = getopt.getAllFiles();

			// Expand the given paths into files with supported extensions.
			fileNames =
					DirectoryUtils.enumerateFiles(fileNames, new String[] { "doc", "docx" });
			if (fileNames.size() == 0) {
				getopt.printUsage();
				return 1;
			}

			// The ternary picks the ending, so one file gives "1 file." and three give "3 files.".
			System.err.println("Accepting changes in " + fileNames.size()
					+ " file"
					+ (fileNames.size() == 1 ? Character.valueOf('.') : "s."));

			AcceptTrackedChanges converter = new AcceptTrackedChanges();
			converter.setListener(new CommandLineListener());
			converter.setVerbose(verbose);
			converter.processFiles(fileNames);
		} catch (UserAbortException p) {
			System.err.println("Aborted by user.");
			return 2;
		} catch (Exception e) {
			return 1;
		}

		return 0;
	}

	private boolean verbose = false;

	private ProcessStatusListener listener;

	public void processFiles(List<String> fileNames) throws UserAbortException {
		for (String fileName : fileNames) {
			if (verbose) {
				speak("Processing " + fileName);
			}

			// A missing file is reported even without verbose mode, and the loop moves on to the
			// next name.
			if (!new File(fileName).exists()) {
				speak("File " + fileName + " does not exist, skipping.");
				continue;
			}

			// The temporary copy sits in the same folder with "tmp" before the name, so
			// "/docs/a.docx" becomes "/docs/tmpa.docx".
			String tempName =
					FilenameUtils.getFullPath(fileName) + "tmp"
							+ FilenameUtils.getName(fileName);
			File tempFile = new File(tempName);
			boolean restore = false;

			try {
				// A leftover temporary file is removed first, because moveFile throws if the
				// destination already exists. A failed delete is only logged.
				if (tempFile.exists()) {
					boolean isFileDeleted = tempFile.delete();
					if (!isFileDeleted) {
						_logger.error(
								Messages.getString("TrackedChanges.0") + FilenameUtils.getName(fileName));
					}
				}

				FileUtils.moveFile(new File(fileName), tempFile);
				// From here the original exists only as the temporary copy, so the finally block
				// must put it back unless the save below completes.
				restore = true;

				Document document =
						getAsposeFactory().createDocumentInstance(new FileInputStream(tempFile));

				// if doc contains any tracked changes, just accept them. If
				// not, just set to disable change tracking.
				if (document.hasRevisions()) {
					document.acceptAllRevisions();
				}
				document.setTrackRevisions(false);

				document.save(fileName);
				restore = false;
			} catch (Exception e) {
				speak("Error accepting changes in " + fileName + ": "
						+ e.getMessage());
				if (verbose)
					e.printStackTrace();
				// Rethrowing stops the whole batch at the first failing file, and main2 turns this
				// into exit code 1.
				throw new RuntimeException(e);
			} finally {
				// On failure the original is moved back from the temporary copy.
				if (restore) {
					// Any partial output at the original path is deleted before the temporary copy
					// is renamed back.
					new File(fileName).delete();
					tempFile.renameTo(new File(fileName));
				} else
					tempFile.delete();
			}
		}

		if (verbose)
			speak("Done.");
	}

	public void setListener(ProcessStatusListener listener) {
		this.listener = listener;
	}

	public void setVerbose(boolean b) {
		verbose = b;
	}

	/**
	 * Each call builds a new factory and gives it the "aspose.license" classpath resource as its
	 * Word license stream.
	 */
	private AsposeFactory getAsposeFactory() {
		AsposeFactory result = new AsposeFactory();

		InputStream in =
				AcceptTrackedChanges.class.getClassLoader().getResourceAsStream("aspose.license");

		result.setWordLicenseFile(in);

		return result;
	}

	/**
	 * Count and percent are sent as 0 because this tool reports plain messages, not progress.
	 */
	private void speak(String msg) throws UserAbortException {
		if (listener == null)
			return;

		try {
			listener.listen(0, 0, msg);
		} catch (IOException ioe) {
			_logger.error(Messages.getString("Listener.0"), ioe);
			throw new UserAbortException();
		}
	}

}
