package org.brarimex.filters3.msoffice.excel;

import org.brarimex.foundation3.xliff.notification.XliffNotificationException;

public interface ExcelWriterCallback {

    /**
     * Notifies that a new row or column starts.
     *
     * @param sourceColumnNumber
     * @throws XliffNotificationException
     */
    public void newRowOrColumn(int sourceColumnNumber) throws XliffNotificationException;

    /**
     * Handler to write the current translation to the output file
     *
     * @param excelObject
     * @throws Exception
     */
    public void write(ExcelObject excelObject) throws Exception;

    /**
     * Method which should be called whenever XliffParagraphReader sends a
     * callback other than <code>newRowOrColumn</code>. This callback can be
     * used to make sure that the next cell is initialized.
     */
    public void handleXliffParagraphReaderCallback();

}
