/*
 * Callback that takes collected word objects for alignment and paragraph starts by index, and
 * supplies the target locale.
 */
package org.brarimex.filters3.msoffice.word;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;

public interface WordAlignerCallback {
	public void align(WordObjects wordObejcts) throws
			XliffNotificationException;

	public void startParagraph(int index) throws XliffNotificationException;

	public Locale getTargetLocale();
}
