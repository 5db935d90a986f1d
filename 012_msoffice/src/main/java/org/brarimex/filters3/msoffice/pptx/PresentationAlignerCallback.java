/*
 * Receives each paragraph and its collected translatable objects in alignment mode, with
 * startParagraph called first carrying the running paragraph number.
 */
package org.brarimex.filters3.msoffice.pptx;

import java.util.List;

import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.openxml3.presentation.Paragraph;

public interface PresentationAlignerCallback {
    public void handle(Paragraph paragraph, List<TranslatableObject> translatableObjects)
        throws XliffNotificationException;

    public void startParagraph(int paragraphCounter) throws XliffNotificationException;
}
