/*
 * Placeable type for "x-softReturn". Only the two-argument createPlaceable builds anything,
 * returning a SoftReturnPlaceable; the variants taking text or content throw
 * UnsupportedOperationException.
 */
package org.brarimex.filters3.msoffice.excel;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableUtils;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class SoftReturnPlaceableType implements PlaceableType {

    public static final String SOFT_RETURN_PLACEABLE_TYPE = "x-softReturn";

    /**
     * Returns a new instance on each call; the type holds no state.
     */
    public static SoftReturnPlaceableType createInstance() {
        return new SoftReturnPlaceableType();
    }

    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, PlaceableContentBuilder.PlaceableContent placeableContent,
            String index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String index) {
        // The closing type goes through PlaceableUtils.checkStandaloneClosingType first, so a
        // closing type that check rejects never yields a placeable.
        PlaceableUtils.checkStandaloneClosingType(closingType);
        return new SoftReturnPlaceable(closingType, index);
    }

    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String text, String index) {
        throw new UnsupportedOperationException();
    }

    public String type() {
        return SOFT_RETURN_PLACEABLE_TYPE;
    }
}
