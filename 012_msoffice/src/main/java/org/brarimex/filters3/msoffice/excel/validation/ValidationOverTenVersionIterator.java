/*
 * Gathers the validations handed to collectValidation, skipping null and any already held, then on
 * iterateDataValidations passes each to the callback and empties the list. The worksheet argument
 * is not read, so collection must come first. Drop-downs go to the callback whenever drop-down
 * translation is on, whatever the form of Formula1, and comments go whenever comment translation
 * is on, each independently of the other.
 */
package org.brarimex.filters3.msoffice.excel.validation;

import com.aspose.cells.Validation;
import com.aspose.cells.Worksheet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.brarimex.filters3.msoffice.excel.DocumentIteratorCallback;

/**
 * This implementation of {@link ValidationIterator} is applicable to filters
 * version 11, and allows the translation of drop-down lists and data
 * validation comments.
 */
class ValidationOverTenVersionIterator extends AbstractValidationIterator {

    private List<Validation> _validations = new ArrayList<>();

    @Override
    public void collectValidation(Validation validation) {
        List<Validation> validations = getValidations();
        // contains scans the list linearly, so collecting n validations takes time that grows with
        // n squared.
        if (validation != null && !validations.contains(validation)) {
            validations.add(validation);
        }
    }

    @Override
    public void iterateDataValidations(Worksheet worksheet) throws Exception {

        Iterator<Validation> vi = getValidationIterator();
        while (vi.hasNext()) {
            Validation validation = vi.next();
            DocumentIteratorCallback documentIteratorCallback = getDocumentIteratorCallback();

            if (translateDropDownLists() && validation.getInCellDropDown()
                    && validation.getType() == 3) {
                documentIteratorCallback.handleInCellDropDown(validation);
            }

            if (translateDataValidationComments()) {
                documentIteratorCallback.handleDataValidationComments(
                        validation);
            }
        }

        // Clearing keeps the validations of one worksheet from being handled again on the next.
        getValidations().clear();
    }

    private Iterator<Validation> getValidationIterator() {
        return getValidations().iterator();
    }

    private List<Validation> getValidations() {
        return _validations;
    }
}
