/*
 * Contract for walking a worksheet's data validations and handing in-cell drop-downs and
 * validation comments to a DocumentIteratorCallback. The setters carry the callback and the two
 * switches that implementations consult.
 */
package org.brarimex.filters3.msoffice.excel;

import com.aspose.cells.Validation;
import com.aspose.cells.Worksheet;

import org.brarimex.foundation3.xliff.notification.XliffNotificationException;

interface ValidationIterator {

    void collectValidation(Validation validation);

    void iterateDataValidations(Worksheet worksheet) throws Exception;

    void setDocumentIteratorCallback(DocumentIteratorCallback documentIteratorCallback);

    void setTranslateDataValidationComments(boolean translateDataValidationComments);

    void setTranslateDropDownLists(boolean translateDropDownLists);
}
