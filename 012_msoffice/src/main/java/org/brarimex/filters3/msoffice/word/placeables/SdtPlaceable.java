/*
 * A typed placeable holding an integer position that stays 0 until set. SdtPlaceableType sets it
 * for the opening, closing and standalone tag forms, and sets it to -1 when parsed text matches
 * none of them.
 */
package org.brarimex.filters3.msoffice.word.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class SdtPlaceable extends TypedPlaceable {

    int _position;

    public SdtPlaceable(PlaceableClosingType closingType, String placeableText, PlaceableTypeHolder type, String index) {
        super(closingType, placeableText, type, index);
    }

    public int getPosition() {
        return _position;
    }

    public void setPosition(int position) {
        _position = position;
    }

}
