/*
 * Placeable with no text of its own. Its type holder is always built from
 * PowerPointLinkValuePlaceableType.PLACEABLE_TYPE, so only the closing type and index vary.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class PowerPointLinkValuePlaceable extends TypedPlaceable {

    public PowerPointLinkValuePlaceable(PlaceableClosingType closingType, String index) {
        super(closingType, PlaceableTypeHolder.createInstance(PowerPointLinkValuePlaceableType.PLACEABLE_TYPE),
                index);
    }

}
