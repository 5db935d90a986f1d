/*
 * Singleton factory for x-mifMarkerLevelSeparator placeables. Unlike the marker and
 * inline-component factories, it passes the caller's closing type through unchanged and never
 * writes or parses tag text. Any given value is therefore stored exactly as received. Only
 * creation from a PlaceableContent is unsupported.
 */
package org.brarimex.filters3.framemaker2.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder.PlaceableContent;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class MarkerLevelSeparatorPlaceableType implements PlaceableType {

    private static final String PLACEABLE_TYPE = "x-mifMarkerLevelSeparator";

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static MarkerLevelSeparatorPlaceableType _markerLevelSeparatorPlaceableType;

    public static MarkerLevelSeparatorPlaceableType getInstance() {
        if (_markerLevelSeparatorPlaceableType == null) {
            _markerLevelSeparatorPlaceableType = new MarkerLevelSeparatorPlaceableType();
        }

        return _markerLevelSeparatorPlaceableType;
    }

    private MarkerLevelSeparatorPlaceableType() {
    }

    @Override
    public TypedPlaceable createPlaceable(final PlaceableClosingType closingType,
                                          final PlaceableContent placeableBuilder, final String patternId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TypedPlaceable createPlaceable(final PlaceableClosingType closingType, final String patternId) {
        // PlaceableTypeHolder.createInstance is called again for each placeable created here.
        return new MarkerLevelSeparatorPlaceable(closingType, PlaceableTypeHolder.createInstance(PLACEABLE_TYPE),
                patternId);
    }

    @Override
    public TypedPlaceable createPlaceable(final PlaceableClosingType closingType, final String value,
                                          final String patternId) {
        // The value is not checked against any pattern, so any text, including empty text, is
        // accepted.
        return new MarkerLevelSeparatorPlaceable(closingType, value, PlaceableTypeHolder.createInstance(PLACEABLE_TYPE),
                patternId);
    }

    @Override
    public String type() {
        return PLACEABLE_TYPE;
    }

}
