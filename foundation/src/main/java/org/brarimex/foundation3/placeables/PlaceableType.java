package org.brarimex.foundation3.placeables;

/**
 * A kind of placeable: knows its type string and rebuilds its placeables from what a paragraph
 * holds (content with subs, plain text, or nothing).
 */
public interface PlaceableType {

    TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            PlaceableContentBuilder.PlaceableContent placeableContent, String placeableIndex);

    /**
     * Used when the paragraph holds no content for the placeable.
     */
    TypedPlaceable createPlaceable(PlaceableClosingType closingType, String placeableIndex);

    TypedPlaceable createPlaceable(PlaceableClosingType closingType, String placeableText, String placeableIndex);

    /**
     * The lookup key in DefaultPlaceableTypes.
     */
    String type();
}
