/*
 * A TypedPlaceable with no state of its own. Its two constructors match the two creation paths in
 * MarkerLevelSeparatorPlaceableType: one with a text value and one without.
 */
package org.brarimex.filters3.framemaker2.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class MarkerLevelSeparatorPlaceable extends TypedPlaceable {

    /**
     * Used when no text value is given; the superclass gets only the closing type, holder and id.
     */
    public MarkerLevelSeparatorPlaceable(final PlaceableClosingType closingType, final PlaceableTypeHolder holder,
                                         final String id) {
        super(closingType, holder, id);
    }

    public MarkerLevelSeparatorPlaceable(final PlaceableClosingType closingType, final String value,
                                         final PlaceableTypeHolder holder, final String id) {
        super(closingType, value, holder, id);
    }

}
