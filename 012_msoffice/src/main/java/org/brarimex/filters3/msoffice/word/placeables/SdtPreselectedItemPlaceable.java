/*
 * A typed placeable for a preselected structured document tag item. The constructor fixes its type
 * name, and its PositionInfo stays null until set.
 */
package org.brarimex.filters3.msoffice.word.placeables;

import org.brarimex.filters3.msoffice.word.PositionInfo;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class SdtPreselectedItemPlaceable extends TypedPlaceable {
    
    PositionInfo _positionInfo;

    public SdtPreselectedItemPlaceable(PlaceableClosingType closingType, String placeableText, String index) {
        super(closingType, placeableText, PlaceableTypeHolder.createInstance(SdtPreselectedItemPlaceableType.SDT_PRESELECTED_ITEM_PLACEABLE_TYPE), index);
    }

    public PositionInfo getPositionInfo() {
        return _positionInfo;
    }

    /**
     * Package-private, so only code in this package, such as SdtPreselectedItemPlaceableType, can
     * attach the position.
     */
    void setPositionInfo(PositionInfo positionInfo) {
        _positionInfo = positionInfo;
    }

}
