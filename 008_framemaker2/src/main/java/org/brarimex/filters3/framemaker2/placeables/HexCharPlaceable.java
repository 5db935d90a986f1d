/*
 * Placeable of the mifHexChar kind that carries, next to its text, the bare value that
 * HexCharPlaceableType takes from that text or writes into it.
 */
package org.brarimex.filters3.framemaker2.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class HexCharPlaceable extends TypedPlaceable {

    /**
     * Stays null until it is set, and the parser sets null when the text does not match the tag
     * form.
     */
    private String _hexChar;

    public HexCharPlaceable(PlaceableClosingType closingType, String text,
            PlaceableTypeHolder type, String id) {
        super(closingType, text, type, id);
    }

    public String getHexChar() {
        return _hexChar;
    }

    public void setHexChar(String hexChar) {
        _hexChar = hexChar;
    }
}
