/*
 * Callback that receives a segment index with an AllWordObjects instance, and may throw
 * XliffNotificationException or any Exception.
 */
package org.brarimex.filters3.msoffice.word;

import org.brarimex.foundation3.xliff.notification.XliffNotificationException;

interface WordObjectsHandler {
    public void handleWordObjects(int segmentIndex, AllWordObjects allWordObjects) throws XliffNotificationException, Exception;
}
