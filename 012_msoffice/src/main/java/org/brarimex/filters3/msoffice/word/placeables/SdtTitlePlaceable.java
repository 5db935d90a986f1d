/*
 * A typed placeable with an integer position that stays 0 until setPosition runs.
 * SdtTitlePlaceableType sets it when it formats a title tag from a position or parses one back.
 */
package org.brarimex.filters3.msoffice.word.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class SdtTitlePlaceable extends TypedPlaceable {

    int _position;

    public SdtTitlePlaceable(PlaceableClosingType closingType, String placeableText, PlaceableTypeHolder type, String index) {
        super(closingType, placeableText, type, index);
    }

    public int getPosition() {
        return _position;
    }

    public void setPosition(int position) {
        _position = position;
    }

}
