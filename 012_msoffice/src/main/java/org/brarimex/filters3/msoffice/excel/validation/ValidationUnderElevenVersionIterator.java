package org.brarimex.filters3.msoffice.excel.validation;

import com.aspose.cells.Validation;
import com.aspose.cells.ValidationCollection;
import com.aspose.cells.Worksheet;

import org.brarimex.filters3.msoffice.excel.DocumentIteratorCallback;

/**
 * This implementation of {@link ValidationIterator} is applicable to filters
 * versions below 11 and allows the translation of both data validation comments
 * and drop-down lists.
 */
class ValidationUnderElevenVersionIterator extends AbstractValidationIterator {

    /**
     * Reads every validation straight from the worksheet. Nothing collected is used.
     */
    @Override
    public void iterateDataValidations(Worksheet worksheet) throws Exception {
        ValidationCollection validations = worksheet.getValidations();
        int validationCount = validations.getCount();
        for (int i = 0; i < validationCount; i++) {
            Validation validation = validations.get(i);
            DocumentIteratorCallback documentIteratorCallback = getDocumentIteratorCallback();

            // drop-down lists are only handled together with the comments
            if (translateDataValidationComments()) {
                if (translateDropDownLists()
                        && validation.getInCellDropDown()
                        && validation.getType() == 3) {
                    documentIteratorCallback.handleInCellDropDown(validation);
                }

                documentIteratorCallback.handleDataValidationComments(
                        validation);
            }
        }
    }
}
