package org.brarimex.foundation3.placeables;

/**
 * Opens or closes a character style such as bold or italic.
 */
public class StylePlaceable extends TypedPlaceable {

    /**
     * Adds nothing to TypedPlaceable; the class itself marks the placeable as a style one.
     */
    public StylePlaceable(PlaceableClosingType closingType, PlaceableContentBuilder.PlaceableContent content,
            PlaceableTypeHolder type, String index) {
        super(closingType, content, type, index);
    }
}
