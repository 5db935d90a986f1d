package org.brarimex.filters3.msoffice.word;

import org.brarimex.foundation3.xliff.notification.XliffNotificationException;

/**
 * Handles XLIFF notifications and writes XLIFF content into target documents.
 */
public interface WordWriterCallback
{
    /**
     * Called for notifications from the XLIFF paragraph reader. It takes no arguments, so the
     * implementation must keep whatever state it needs.
     */
    void handleXliffParagraphReaderCallback();

    /**
     * Handles the start of a new paragraph.
     * 
     * @param documentNumber
     *            - the document number.
     * @throws XliffNotificationException
     */
    void startParagraph(int documentNumber) throws XliffNotificationException;

    /**
     * Writes the given Word objects.
     * 
     * @param wordObjects
     *            - the Word objects to write.
     * @throws XliffNotificationException
     * @throws Exception
     */
    void write(WordObjects wordObjects) throws XliffNotificationException, Exception;
}
