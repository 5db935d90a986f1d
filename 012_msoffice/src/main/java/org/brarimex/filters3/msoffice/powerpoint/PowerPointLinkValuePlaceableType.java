/*
 * Factory for link value placeables. Only the overload taking a closing type and an index builds
 * anything, and it first passes the closing type to PlaceableUtils.checkStandaloneClosingType. The
 * overloads taking text or content throw UnsupportedOperationException.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableUtils;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class PowerPointLinkValuePlaceableType implements PlaceableType {

    public static final String PLACEABLE_TYPE = "x-powerpointLinkValue";

    /**
     * Returns a new instance on every call; the type holds no state.
     */
    public static PowerPointLinkValuePlaceableType createInstance() {
        return new PowerPointLinkValuePlaceableType();
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            PlaceableContentBuilder.PlaceableContent placeableContent, String index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String index) {
        PlaceableUtils.checkStandaloneClosingType(closingType);
        return new PowerPointLinkValuePlaceable(closingType, index);
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String text, String index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String type() {
        return PLACEABLE_TYPE;
    }
}
