package org.brarimex.filters3.msoffice;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.brarimex.foundation.locale.Locale;

/**
 * Defines functionality common to Word, PowerPoint, and Excel mergers. This
 * should be used as a parent class for classes that implement any of those
 * functionalities.
 * 
 */
public abstract class AbstractOfficeMerger extends AbstractOfficeCmdTool {

	private final String ERRORS_FILE_EXTENSION = ".errors";

	private final String MULTILINGUAL_SUFFIX = "multilingual";

	private boolean overwriteOriginalFile;

	/**
	 * Generates a command line message indicating the merge progress. The
	 * message is sent to <code>speak()</code>.
	 * 
	 * @param index
	 *            Element currently being merged
	 * @param maxIndex
	 *            Total number of elements that will be merged
	 */
	protected void generateMergeProgressMessage(int index, int maxIndex, Log logger) {
		int theIndex = index + 1;
		// && binds tighter than ||, so this matches the extractor rule: every 10 items when fewer
		// than 100, else every 100.
		if (maxIndex < 100 && theIndex % 10 == 0 || theIndex % 100 == 0) {
			String msg = "Merged " + theIndex + " files out of " + maxIndex + ".";
			speak(theIndex, maxIndex, msg,  logger);
		}

	}

	/**
	 * Makes the filename for a merged document. The newly created filename is
	 * of the form <code>originalFilename-xx.ext</code> where <code>xx</code> is
	 * the locale, or literally <code>xx</code> when no locale is given. The
	 * path of the original file is the same for the new file.
	 * 
	 * @param originalFilename
	 *            the file to merge into translated documents
	 * @param lang
	 *            the target language
	 * @return The new file name to use as output for office merging. A file
	 *         name in this case is only a string and does not represent a file
	 *         object on disk.
	 */
	protected String createNewFilename(String originalFilename, Locale lang) {
		String newFilename;
		// Two extensions are stripped; for example "report.docx.xlf" gives f1 "report.docx", f2
		// "report", extension "docx", and the result "report-de.docx".
		String f1 = FilenameUtils.removeExtension(originalFilename);
		String f2 = FilenameUtils.removeExtension(f1);
		String extension = FilenameUtils.getExtension(f1);

		if (lang == null) {
			newFilename = f2 + "-xx." + extension;
		} else {
			newFilename = f2 + "-" + lang + "." + extension;
		}

		return newFilename;
	}

	/**
	 * Three extensions are stripped; for example "report.docx.xlf.tmp" yields
	 * "report-multilingual-de.docx", or "report-multilingual.docx" when no language is attached.
	 */
	protected String createNewMultilingualFilename(String originalFileName, Locale lang, boolean isLanguageAttachmentNeeded) {
		String newFilename;
		String f1 = FilenameUtils.removeExtension(originalFileName);
		String f2 = FilenameUtils.removeExtension(f1);
		String baseFileName = FilenameUtils.removeExtension(f2);
		String extension = FilenameUtils.getExtension(f2);

		String fileNameWithSuffix = baseFileName + "-" + MULTILINGUAL_SUFFIX;

		if (isLanguageAttachmentNeeded) {
			// A missing locale is written as the literal "xx" so the name stays well formed.
			if (lang == null) {
				newFilename = fileNameWithSuffix + "-xx." + extension;
			} else {
				newFilename = fileNameWithSuffix + "-" + lang + "." + extension;
			}
		} else {
			newFilename = fileNameWithSuffix + "." + extension;
		}

		return newFilename;
	}

	protected String getErrorsFileExtension() {
		return ERRORS_FILE_EXTENSION;
	}

	public void setOverwriteOriginalFile(boolean value) {
		this.overwriteOriginalFile = value;
	}

	protected boolean isOverwriteOriginalFile() {
		return overwriteOriginalFile;
	}

}
