package org.brarimex.filters3.msoffice.excel.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableUtils;
import org.brarimex.foundation3.placeables.TypedPlaceable;

/**
 * Excel formula part placeable type implementation
 */
public class ExcelFormulaPlaceableType implements PlaceableType {

    /**
     * Type identifier shared with ExcelFormulaPlaceable; both must keep the same value or the
     * holder lookup breaks.
     */
    public static final String EXCEL_FORMULA_PLACEABLE_TYPE = "x-formulaPart";

    /**
     * @return instance of formula part placeable type
     */
    public static ExcelFormulaPlaceableType createInstance() {
        return new ExcelFormulaPlaceableType();
    }

    @Override
    public TypedPlaceable createPlaceable(final PlaceableClosingType closingType, final PlaceableContentBuilder.PlaceableContent placeableContent, final String placeableIndex) {
        // method not supported for current placeable type
        throw new UnsupportedOperationException();
    }

    /**
     * Only the text-free overload is supported, because a formula placeable has no text to rebuild
     * from.
     */
    @Override
    public TypedPlaceable createPlaceable(final PlaceableClosingType closingType, final String placeableIndex) {
        // check for allowed closing types
        PlaceableUtils.checkStandaloneClosingType(closingType);

        return new ExcelFormulaPlaceable(closingType, placeableIndex);
    }

    @Override
    public TypedPlaceable createPlaceable(final PlaceableClosingType closingType, final String placeableText, final String placeableIndex) {
        // method not supported for current placeable type
        throw new UnsupportedOperationException();
    }

    @Override
    public String type() {
        return EXCEL_FORMULA_PLACEABLE_TYPE;
    }
}
