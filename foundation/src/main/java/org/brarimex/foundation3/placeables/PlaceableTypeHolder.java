package org.brarimex.foundation3.placeables;

/**
 * The type (XLIFF ctype) of a placeable, e.g. "bold", "lb" or "x-fieldStart".
 */
public final class PlaceableTypeHolder {

    private final String _type;

    /**
     * The type is stored as given: it is not normalized, and null is kept.
     */
    private PlaceableTypeHolder(String type) {
        _type = type;
    }

    /**
     * Each call creates a new holder and no equals is defined, so compare by getType.
     */
    public static PlaceableTypeHolder createInstance(String type) {
        return new PlaceableTypeHolder(type);
    }

    public String getType() {
        return _type;
    }
}
