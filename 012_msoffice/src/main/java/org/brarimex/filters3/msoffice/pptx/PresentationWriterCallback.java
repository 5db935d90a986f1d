package org.brarimex.filters3.msoffice.pptx;

import java.util.List;

import org.brarimex.foundation3.xliff.notification.XliffNotificationException;

/**
 * Callback through which the presentation writer reports slides, paragraphs and the collected
 * portions.
 */
public interface PresentationWriterCallback {

	/**
	 * Handle write callbacks from filter base library
	 */
	void handleXliffParagraphReaderCallback();

	/**
	 * Handle collecting of programmatically defined translatable objects
	 *
	 * @param tranaslatbleObjects
	 *            list of programmatically defined translatable objects
	 */
	void handle(List<TranslatableObject> tranaslatbleObjects) throws XliffNotificationException;

	/**
	 * Init collecting programmatically defined translatable objects for next slide
	 * elements
	 */
	void startNewSlide();

	/**
	 * Init collecting programmatically defined translatable objects for next
	 * paragraph element
	 */
	void startParagraph(int paragraphId) throws XliffNotificationException;
}
