/*
 * Holds the shared state for validation iterators: a document iterator callback and two flags.
 * Each is set from outside through a public setter and read by subclasses through a
 * package-private accessor. collectValidation does nothing here, so a subclass that does not
 * override it ignores every validation passed to it.
 */
package org.brarimex.filters3.msoffice.excel;

import com.aspose.cells.Validation;

abstract class AbstractValidationIterator implements ValidationIterator {
    /**
     * Null until setDocumentIteratorCallback is called; the getter returns whatever was last
     * stored.
     */
    private DocumentIteratorCallback _documentIteratorCallback;
    private boolean _translateDataValidationComments;
    private boolean _translateDropDownLists;

    public void collectValidation(Validation validation) {
    }

    DocumentIteratorCallback getDocumentIteratorCallback() {
        return _documentIteratorCallback;
    }

    public void setDocumentIteratorCallback(DocumentIteratorCallback documentIteratorCallback) {
        _documentIteratorCallback = documentIteratorCallback;
    }

    public void setTranslateDataValidationComments(boolean translateDataValidationComments) {
        _translateDataValidationComments = translateDataValidationComments;
    }

    public void setTranslateDropDownLists(boolean translateDropDownLists) {
        _translateDropDownLists = translateDropDownLists;
    }

    boolean translateDataValidationComments() {
        return _translateDataValidationComments;
    }

    boolean translateDropDownLists() {
        return _translateDropDownLists;
    }
}
