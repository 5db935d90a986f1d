/*
 * A placeable without text whose type holder is built from the "x-formulaPart" name;
 * ExcelFormulaPlaceableType creates it and passes the closing type and index through.
 */
package org.brarimex.filters3.msoffice.excel;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class ExcelFormulaPlaceable extends TypedPlaceable {

    public ExcelFormulaPlaceable(PlaceableClosingType closingType, String index) {
        super(closingType, PlaceableTypeHolder.createInstance(ExcelFormulaPlaceableType.EXCEL_FORMULA_PLACEABLE_TYPE), index);
    }

}
