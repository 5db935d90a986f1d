package org.brarimex.filters3.msoffice;

import java.io.IOException;

import org.apache.commons.logging.Log;

/**
 * Defines functionality common to Word, PowerPoint, and Excel extractors. This
 * should be used as a parent class for classes that implement any of those
 * functionalities.
 * 
 */
public abstract class AbstractOfficeExtractor extends AbstractOfficeCmdTool {

	private int paraPerPage = 0;

	private boolean ignoreSuccessfullConversion = false;

	/**
	 * Generates a command line message indicating the extraction progress. The
	 * message is sent to <code>speak()</code>.
	 * 
	 * @param index
	 *            Element currently being extracted
	 * @param maxIndex
	 *            Total number of elements that will be extracted
	 */
	protected void generateExtractionProgressMessage(int index, int maxIndex, Log logger) {
		// The index is zero-based, so one is added to count items already finished.
		int theIndex = index + 1;
		// Small batches report every 10 items and every batch reports every 100; for example with
		// maxIndex 50, items 10, 20 ... 50 are reported, and with maxIndex 250, items 100 and 200
		// only.
		if ((maxIndex < 100 && theIndex % 10 == 0) || theIndex % 100 == 0) {
			String msg = "Converted " + theIndex + " files out of " + maxIndex + ".";
			speak(theIndex, maxIndex, msg, logger);
		}
	}

	/**
	 * Sends a message to the listener that extraction has finished.
	 * 
	 */
	protected void speakDone(String additionalInfo) {
		if (getListener() == null) {
			return;
		}
		try {
			// The done message carries count 0 and 100 percent; a listener failure here is
			// swallowed because extraction has already finished.
			getListener().listen(0, 100, additionalInfo);
		} catch (IOException ioe) {
			// oh well, we did our best
		}
	}

	/**
	 * Get the number of paragraphs per page. A page consists of a set number of
	 * paragraphs, it does not correspond to a visual representation of text.
	 * 
	 * @return The number of paragraphs per page. The default is 0, or no
	 *         paging
	 */
	public int getParaPerPage() {
		return paraPerPage;
	}

	/**
	 * Set the number of paragraphs per page. A page consists of a set number of
	 * paragraphs and does not correspond to a visual representation of text.
	 * The default is 0, or no paging.
	 * 
	 * @param value
	 *            The number of paragraphs per page
	 */
	public void setParaPerPage(int value) {
		this.paraPerPage = value;
	}

	/**
	 * Get the boolean value that controls whether or not unsuccessful
	 * conversions should be ignored.
	 * 
	 * @return The flag controlling whether to ignore certain conversion related
	 *         exceptions
	 */
	public boolean getIgnoreSuccessfullConversion() {
		return ignoreSuccessfullConversion;
	}

	/**
	 * Set the boolean flag to true or false to control whether certain
	 * exceptions related to conversion are ignored. By default, this flag is
	 * set to false.
	 * 
	 * @param value
	 *            The value of the flag
	 */
	public void setIgnoreSuccessfullConversion(boolean value) {
		this.ignoreSuccessfullConversion = value;
	}

}
