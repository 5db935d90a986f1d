/*
 * Validations are collected first. iterateDataValidations then hands each one to the callback in
 * collection order and empties the list, so a worksheet's validations must be collected before it
 * is iterated. The worksheet argument is not read.
 */
package org.brarimex.filters3.msoffice.excel;

import com.aspose.cells.Validation;
import com.aspose.cells.Worksheet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.brarimex.foundation3.xliff.notification.XliffNotificationException;

class ValidationOverElevenVersionIterator extends AbstractValidationIterator {

    private List<Validation> _validations = new ArrayList<Validation>();

    @Override
    public void collectValidation(Validation validation) {

        List<Validation> validations = getValidations();
        // Skips null and anything equal to a validation already held, so a validation reported for
        // many cells is handled once.
        if (validation != null && !validations.contains(validation)) {
            validations.add(validation);
        }
    }

    @Override
    public void iterateDataValidations(Worksheet worksheet) throws Exception {
        Iterator<Validation> validationIterator = getValidationIterator();
        while (validationIterator.hasNext()) {
            Validation validation = validationIterator.next();

            DocumentIteratorCallback documentIteratorCallback = getDocumentIteratorCallback();
            // Besides the switch, in-cell flag and type 3, the first formula must not begin with
            // "="; otherwise the drop-down is skipped.
            if (translateDropDownLists()
                    && validation.getInCellDropDown() && validation.getType() == 3
                    && !validation.getFormula1().startsWith("=")) {
                documentIteratorCallback.handleInCellDropDown(validation);
            }

            // Comments are handled independently of the drop-down check, so one validation may
            // reach both callbacks.
            if (translateDataValidationComments()) {
                documentIteratorCallback.handleDataValidationComments(validation);

            }
        }

        // Clearing after the pass keeps one worksheet's validations from carrying into the next.
        getValidations().clear();
    }

    private Iterator<Validation> getValidationIterator() {
        return getValidations().iterator();
    }

    private List<Validation> getValidations() {
        return _validations;
    }

}
