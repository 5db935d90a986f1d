package org.brarimex.foundation3.xliff.placeables;

import java.util.LinkedHashMap;
import java.util.Map;

import org.brarimex.foundation3.placeables.PlaceableType;

/**
 * Knows a set of placeable types by their type string, so that placeables read from XLIFF are
 * rebuilt as the classes that wrote them.
 */
public class XliffPlaceableTypeHandler {

    /**
     * A linked map keeps the types in the order they were given.
     */
    private final Map<String, PlaceableType> _types = new LinkedHashMap<String, PlaceableType>();

    public XliffPlaceableTypeHandler(PlaceableType... types) {
        for (PlaceableType type : types) {
            // When two types share a type string, the first one given wins.
            _types.putIfAbsent(type.type(), type);
        }
    }

    public PlaceableType getPlaceableType(String type) {
        // Null when no type has that string, so the caller tries the next handler and then the
        // default types.
        return _types.get(type);
    }
}
