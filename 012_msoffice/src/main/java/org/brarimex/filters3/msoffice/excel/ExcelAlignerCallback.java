/*
 * Callback that receives ExcelObjects to align and the index of a new row or column.
 */
package org.brarimex.filters3.msoffice.excel;

import org.brarimex.foundation3.xliff.notification.XliffNotificationException;

public interface ExcelAlignerCallback {

    void align(ExcelObject excelObject) throws Exception;

    void newRowOrColumn(int index) throws XliffNotificationException;

}
