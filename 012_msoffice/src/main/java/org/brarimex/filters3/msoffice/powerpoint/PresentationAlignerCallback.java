/*
 * Contract through which presentation iterators pass each PowerPoint object to be aligned and
 * report slide progress.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import org.brarimex.foundation3.xliff.notification.XliffNotificationException;

/**
 * Presentation aligner callback interface
 *
 *
 */
public interface PresentationAlignerCallback {

	void align(PowerPointObject powerPointObject) throws XliffNotificationException;

	void handleSlide(int slidePosition, int numberOfSLides) throws XliffNotificationException;
}
