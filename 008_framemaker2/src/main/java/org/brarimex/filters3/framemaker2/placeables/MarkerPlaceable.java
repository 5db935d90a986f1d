/*
 * Placeable for a marker that keeps the parsed MarkerInfo next to its tag text.
 * MarkerPlaceableType sets that info right after construction.
 */
package org.brarimex.filters3.framemaker2.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class MarkerPlaceable extends TypedPlaceable {

    /**
     * Null until setMarkerInfo is called. It also stays null when the tag text did not match the
     * marker pattern.
     */
    private MarkerInfo _markerInfo;

    public MarkerPlaceable(final PlaceableClosingType closingType, final String value, final PlaceableTypeHolder holder,
                           final String id) {
        super(closingType, value, holder, id);
    }

    public MarkerInfo getMarkerInfo() {
        return _markerInfo;
    }

    public void setMarkerInfo(final MarkerInfo markerInfo) {
        _markerInfo = markerInfo;
    }

}
