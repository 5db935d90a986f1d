/*
 * Contract for receiving extracted PowerPoint objects one at a time and tracking whether an output
 * page is open.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import org.brarimex.foundation3.xliff.notification.XliffNotificationException;

public interface ObjectsHandler {

    void handlePowerPointObject(PowerPointObject powerPointObject) throws XliffNotificationException;

    boolean isPageStarted();

    void setPageStarted(boolean pageStarted);
}
