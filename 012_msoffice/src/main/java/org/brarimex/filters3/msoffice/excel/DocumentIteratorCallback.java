/*
 * Callbacks that receive a workbook data validation, one for its comment messages and one for its
 * in-cell drop-down.
 */
package org.brarimex.filters3.msoffice.excel;

import com.aspose.cells.Validation;

public interface DocumentIteratorCallback {

    void handleDataValidationComments(Validation validation) throws Exception;

    void handleInCellDropDown(Validation validation) throws Exception;

}
