/*
 * Placeable of type x-mifInlineComponentEnd that holds nothing beyond what TypedPlaceable keeps.
 * It can be built with or without text.
 */
package org.brarimex.filters3.framemaker2.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class InlineComponentEndPlaceable extends TypedPlaceable {

    /**
     * Constructor without text, used when InlineComponentEndPlaceableType is asked to create a
     * placeable from only a closing type and id.
     */
    public InlineComponentEndPlaceable(PlaceableClosingType closingType,
            PlaceableTypeHolder type, String id) {
        super(closingType, type, id);
    }

    public InlineComponentEndPlaceable(PlaceableClosingType closingType, String text,
            PlaceableTypeHolder type, String id) {
        super(closingType, text, type, id);
    }
}
