package org.brarimex.filters3.msoffice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;

/**
 * Defines functionality common to Word, PowerPoint, and Excel extractors and
 * mergers. This should be used as a parent class for classes that implement any
 * of those functionalities.
 * 
 */
public abstract class AbstractOfficeCmdTool {

	private Configuration configuration;

	private boolean debug = false;

	private ProcessStatusListener listener;

	/**
	 * Sends a progress message to the listener, if one is set. The user can
	 * listen to progress messages while processing.
	 * 
	 * @param count
	 *            Number of units processed
	 * @param countMax
	 *            Total number of units that will be processed
	 * @param msg
	 *            The message to print
	 * @param logger
	 *            The logger used to report listener failures
	 * @throws UserAbortException
	 *             Thrown if the listener fails
	 */
	protected void speak(int count, int countMax, String msg, Log logger) {
		// Progress reporting is optional; with no listener nothing is computed or sent.
		if (listener == null) {
			return;
		}

		// A zero total yields 0% instead of dividing by zero; for example 5 of 20 gives 25, and
		// the double arithmetic keeps count * 100 from overflowing int.
		int countPercent = countMax == 0 ? 0 : (int) (count * 100.0 / countMax);

		try {
			listener.listen(count, countPercent, msg);
		} catch (IOException ioe) {
			logger.error(Messages.getString("Listener.0"), ioe);
			throw new UserAbortException();
		}
	}

	/**
	 * Logs parsing or conversion errors that occurred while extracting or
	 * merging text from a Word, PowerPoint, Excel, or SDLXLIFF file.
	 * <p>
	 * This is a convenience method for subclasses.
	 * 
	 * @param exception
	 *            the exception to log
	 * 
	 * @param file
	 *            the file in which to log
	 */
	protected void logError(Exception exception, File file) {
		String message;

		message = ExceptionUtils.getFullStackTrace(exception);

		// The file is opened in append mode, so repeated errors accumulate in one file; stack
		// traces are written as UTF-8 regardless of platform default.
		try (
				FileOutputStream fileOutputStream = new FileOutputStream(file, true);
				OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, StandardCharsets.UTF_8);
				PrintWriter printWriter = new PrintWriter(outputStreamWriter)) {
			printWriter.println(message);
		} catch (IOException e) {
			// ignore
		}
	}

	/**
	 * Access the configuration for this officecmdtool, which is used to
	 * configure basic officecmdtool behavior.
	 * 
	 * @return The configuration for this officecmdtool
	 */
	public Configuration getConfiguration() {
		return this.configuration;
	}

	/**
	 * Sets the <code>Configuration</code> for the office cmd tool.
	 * 
	 * @param config
	 *            A Configuration providing any settings for the
	 *            OfficeCmdTool
	 */
	public void setConfiguration(Configuration config) {
		this.configuration = config;
	}

	public boolean getDebug() {
		return debug;
	}

	public void setDebug(boolean value) {
		debug = value;
	}

	public ProcessStatusListener getListener() {
		return listener;
	}

	public void setListener(ProcessStatusListener listener) {
		this.listener = listener;
	}

}
