/*
 * Declares the callback that extends WordAlignerCallback with one hook, which takes a group of
 * bilingual segments and may throw XliffNotificationException.
 */
package org.brarimex.filters3.msoffice.word.bilingual;

import org.brarimex.filters3.msoffice.word.WordAlignerCallback;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;

public interface BilingualAlignerCallback extends WordAlignerCallback
{
	void handleSegments(BilingualSegmentsTranslatableObjects segmentsTranslatableObjects) throws XliffNotificationException;
}
