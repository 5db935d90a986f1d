/*
 * A TypedPlaceable with no fields of its own. It offers two constructors, one with a text value
 * and one without, which TextInsetContentPlaceableType uses for its two supported creation paths.
 */
package org.brarimex.filters3.framemaker2.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class TextInsetContentPlaceable extends TypedPlaceable {

    /**
     * Used when no text value is available; only the closing type, holder and id reach the
     * superclass.
     */
    public TextInsetContentPlaceable(final PlaceableClosingType closingType, final PlaceableTypeHolder holder,
                                     final String id) {
        super(closingType, holder, id);
    }

    public TextInsetContentPlaceable(final PlaceableClosingType closingType, final String value, final PlaceableTypeHolder holder,
                                     final String id) {
        super(closingType, value, holder, id);
    }

}
