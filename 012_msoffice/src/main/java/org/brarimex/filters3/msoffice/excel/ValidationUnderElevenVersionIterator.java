/*
 * Reads validations straight from the worksheet's collection by index instead of collecting them,
 * and keeps no state between calls.
 */
package org.brarimex.filters3.msoffice.excel;

import com.aspose.cells.Validation;
import com.aspose.cells.ValidationCollection;
import com.aspose.cells.Worksheet;

import org.brarimex.foundation3.xliff.notification.XliffNotificationException;

class ValidationUnderElevenVersionIterator extends AbstractValidationIterator {

    @Override
    public void iterateDataValidations(Worksheet worksheet) throws Exception {

        ValidationCollection validations = worksheet.getValidations();
        int validationCount = validations.getCount();

        for (int i = 0; i < validationCount; i++) {
            Validation validation = validations.get(i);

            DocumentIteratorCallback documentIteratorCallback = getDocumentIteratorCallback();
            // Both callbacks sit under the comments switch, so with it off nothing is handed over,
            // not even drop-downs. With it on, a drop-down also needs the drop-down switch, the
            // in-cell flag and type 3.
            if (translateDataValidationComments()) {
                if (translateDropDownLists()
                        && validation.getInCellDropDown() && validation.getType() == 3) {
                    documentIteratorCallback.handleInCellDropDown(validation);
                }

                documentIteratorCallback.handleDataValidationComments(validation);
            }
        }
    }

}
