/*
 * Receives page, slide-progress, end-of-stream and per-object events from the presentation
 * iterators during one conversion pass.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import org.brarimex.foundation3.xliff.notification.XliffNotificationException;

public interface PresentationWriterCallback
{

    void addPage();

    void handleSlide(int currentSlide, int slideNumber) throws XliffNotificationException;

    void handleXliffParagraphReaderCallback();

    void write(PowerPointObject powerPointObject) throws XliffNotificationException;

}
