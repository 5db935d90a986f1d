/*
 * A placeable of type "x-regex" that carries the captured string its placeable text encodes;
 * ExcelRegexPlaceableType sets that value right after construction.
 */
package org.brarimex.filters3.msoffice.excel;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class ExcelRegexPlaceable extends TypedPlaceable {

    /**
     * Null until setCaptured runs.
     */
    private String _captured;

    public ExcelRegexPlaceable(PlaceableClosingType closingType, String text, String index) {
        super(closingType, text, PlaceableTypeHolder.createInstance(ExcelRegexPlaceableType.REGEX_PLACEABLE_TYPE), index);
    }

    public String getCaptured() {
        return _captured;
    }

    public void setCaptured(String captured) {
        _captured = captured;
    }
}
