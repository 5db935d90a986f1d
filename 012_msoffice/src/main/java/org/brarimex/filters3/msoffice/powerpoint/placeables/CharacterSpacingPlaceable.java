/*
 * Placeable for a character-spacing tag that also carries the numeric spacing value, so code
 * reading a segment can get the number without parsing the tag text again.
 */
package org.brarimex.filters3.msoffice.powerpoint.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class CharacterSpacingPlaceable extends TypedPlaceable {
    /**
     * Stays 0 when no setter call is made.
     */
    private float _characterSpacing;

    public CharacterSpacingPlaceable(PlaceableClosingType closingType, String placeableText,
            PlaceableTypeHolder typeHolder, String regExMatchGroupName) {
        super(closingType, placeableText, typeHolder, regExMatchGroupName);
    }

    public float getCharacterSpacing() {
        return _characterSpacing;
    }

    public void setCharacterSpacing(float characterSpacing) {
        _characterSpacing = characterSpacing;
    }
}
