package org.brarimex.filters3.msoffice.excel.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

/**
 * Excel formula part placeable
 */
public class ExcelFormulaPlaceable extends TypedPlaceable {

    /**
     * Constructs excel formula placeable
     *
     * @param closingType
     *            Closing type of placeable
     * @param placeableIndex
     *            String representation of position index inside current placeable
     *            cell
     */
    public ExcelFormulaPlaceable(final PlaceableClosingType closingType, final String placeableIndex) {
        // Formula placeables carry no text: only the closing type, the type id and the index are
        // passed to the base class, so the type is found by the "x-formulaPart" identifier.
        super(closingType, PlaceableTypeHolder.createInstance(ExcelFormulaPlaceableType.EXCEL_FORMULA_PLACEABLE_TYPE), placeableIndex);
    }
}
