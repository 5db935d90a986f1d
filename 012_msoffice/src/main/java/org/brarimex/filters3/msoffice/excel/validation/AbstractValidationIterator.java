/*
 * Base class for the validation iterators. It stores the callback and the two translation flags,
 * which are set through the interface setters and read by subclasses while iterateDataValidations
 * runs. It also gives collectValidation an empty default for iterators that read the worksheet
 * directly.
 */
package org.brarimex.filters3.msoffice.excel.validation;

import com.aspose.cells.Validation;

import org.brarimex.filters3.msoffice.excel.DocumentIteratorCallback;

/**
 * Convenience base class for validation iterators.
 */
abstract class AbstractValidationIterator implements ValidationIterator {

    /**
     * Must be set before iteration, because the subclasses call it without checking for null.
     */
    private DocumentIteratorCallback _documentIteratorCallback;

    /**
     * Both flags start false, so nothing is translated until a setter turns it on.
     */
    private boolean _translateDataValidationComments;

    private boolean _translateDropDownLists;

    @Override
    public void collectValidation(Validation validation) {
        // by default we do nothing
    }

    @Override
    public void setDocumentIteratorCallback(
            DocumentIteratorCallback documentIteratorCallback) {
        _documentIteratorCallback = documentIteratorCallback;
    }

    @Override
    public void setTranslateDataValidationComments(
            boolean translateDataValidationComments) {
        _translateDataValidationComments = translateDataValidationComments;
    }

    @Override
    public void setTranslateDropDownLists(boolean translateDropDownLists) {
        _translateDropDownLists = translateDropDownLists;
    }

    DocumentIteratorCallback getDocumentIteratorCallback() {
        return _documentIteratorCallback;
    }

    boolean translateDataValidationComments() {
        return _translateDataValidationComments;
    }

    boolean translateDropDownLists() {
        return _translateDropDownLists;
    }
}
