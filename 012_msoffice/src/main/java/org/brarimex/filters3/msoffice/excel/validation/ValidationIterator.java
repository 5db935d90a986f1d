package org.brarimex.filters3.msoffice.excel.validation;

import com.aspose.cells.Validation;
import com.aspose.cells.Worksheet;

import org.brarimex.filters3.msoffice.excel.DocumentIteratorCallback;

/**
 * An interface specifying the methods needed to translate the data validation
 * comments and to translate drop-down lists. The implementation depends on the
 * filters version used.
 */
public interface ValidationIterator {

    /**
     * Registers a validation to be handled on the next iterateDataValidations call. Some
     * implementations ignore it.
     */
    void collectValidation(Validation validation);

    /**
     * Sends each validation to the callback according to the two translate flags.
     */
    void iterateDataValidations(Worksheet worksheet) throws Exception;

    void setDocumentIteratorCallback(
            DocumentIteratorCallback documentIteratorCallback);

    void setTranslateDataValidationComments(
            boolean translateDataValidationComments);

    void setTranslateDropDownLists(boolean translateDropDownLists);
}
