/*
 * A placeable without text whose type holder is built from the "x-softReturn" name;
 * SoftReturnPlaceableType creates it and passes the closing type and index through.
 */
package org.brarimex.filters3.msoffice.excel;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class SoftReturnPlaceable extends TypedPlaceable {

    public SoftReturnPlaceable(PlaceableClosingType closingType, String index) {
        super(closingType, PlaceableTypeHolder.createInstance(SoftReturnPlaceableType.SOFT_RETURN_PLACEABLE_TYPE), index);
    }

}
