package org.brarimex.foundation3.placeables;

/**
 * A break in the text: line, page, paragraph or column break, line feed or tab.
 */
public class BreakPlaceable extends TypedPlaceable {

    /**
     * Content is null when the placeable was created without text.
     */
    public BreakPlaceable(PlaceableClosingType closingType, PlaceableContentBuilder.PlaceableContent content,
            PlaceableTypeHolder type, String index) {
        super(closingType, content, type, index);
    }
}
