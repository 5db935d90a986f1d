/*
 * Placeable type for "x-formulaPart". Only the two-argument createPlaceable builds anything,
 * returning an ExcelFormulaPlaceable; the variants taking text or content throw
 * UnsupportedOperationException.
 */
package org.brarimex.filters3.msoffice.excel;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableUtils;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class ExcelFormulaPlaceableType implements PlaceableType {

    public static final String EXCEL_FORMULA_PLACEABLE_TYPE = "x-formulaPart";

    /**
     * Returns a new instance on each call; the type holds no state.
     */
    public static ExcelFormulaPlaceableType createInstance() {
        return new ExcelFormulaPlaceableType();
    }

    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, PlaceableContentBuilder.PlaceableContent placeableContent, String index) {
        throw new UnsupportedOperationException();
    }

    /**
     * Passes the closing type to PlaceableUtils.checkStandaloneClosingType before building, so a
     * closing type that check rejects never yields a placeable.
     */
    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String index) {
        PlaceableUtils.checkStandaloneClosingType(closingType);
        return new ExcelFormulaPlaceable(closingType, index);
    }

    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String text, String index) {
        throw new UnsupportedOperationException();
    }

    public String type() {
        return EXCEL_FORMULA_PLACEABLE_TYPE;
    }

}
