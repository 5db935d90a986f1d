/*
 * Placeable that holds, beside its tag text, the captured string. RegexPlaceableType stores that
 * string into it after construction.
 */
package org.brarimex.filters3.framemaker2.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class RegexPlaceable extends TypedPlaceable {

    /**
     * Both creation paths in RegexPlaceableType set this; the parsing path uses empty text when
     * the value does not match.
     */
    private String _captured;

    public RegexPlaceable(final PlaceableClosingType closingType, final String value, final PlaceableTypeHolder holder,
                          final String id) {
        super(closingType, value, holder, id);
    }

    public String getCaptured() {
        return _captured;
    }

    public void setCaptured(final String captured) {
        _captured = captured;
    }

}
