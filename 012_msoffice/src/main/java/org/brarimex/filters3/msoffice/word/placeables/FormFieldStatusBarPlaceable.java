/*
 * A typed placeable for a form-field status-bar marker. Its type holder is supplied by the caller,
 * and FormFieldStatusBarPlaceableType builds that holder from the x-formFieldStatusBar type
 * string.
 */
package org.brarimex.filters3.msoffice.word.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class FormFieldStatusBarPlaceable extends TypedPlaceable {

    /**
     * Stays 0 until setPosition is called; FormFieldStatusBarPlaceableType sets it only when a
     * position is known or parsed.
     */
    private int _position;

    public FormFieldStatusBarPlaceable(PlaceableClosingType closingType, String value, PlaceableTypeHolder type,
            String uniqueId) {
        super(closingType, value, type, uniqueId);
    }

    public int getPosition() {
        return _position;
    }

    public void setPosition(int position) {
        _position = position;
    }
}
