/*
 * Defines six break kinds and the type string their placeables carry: lb and pb are XLIFF
 * predefined values, and the rest start with "x-". The text overload and the no-content overload
 * both hand off to the content overload, so every placeable built here is a plain BreakPlaceable
 * with no extra info.
 */
package org.brarimex.foundation3.placeables;

/**
 * The break placeable types; each is read back as a {@link BreakPlaceable}.
 */
public enum BreakPlaceableType implements PlaceableType {
    LINE_BREAK("lb"), PAGE_BREAK("pb"), LINE_FEED("x-linefeed"), PARAGRAPH_BREAK("x-paragraphBreak"),
    COLUMN_BREAK("x-columnBreak"), TAB("x-tab");

    private final String _type;

    BreakPlaceableType(String type) {
        _type = type;
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            PlaceableContentBuilder.PlaceableContent placeableContent, String placeableIndex) {
        return new BreakPlaceable(closingType, placeableContent, PlaceableTypeHolder.createInstance(_type),
                placeableIndex);
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String placeableIndex) {
        // The cast picks the content overload; a bare null would fit both it and the String
        // overload, and the call would not compile.
        return createPlaceable(closingType, (PlaceableContentBuilder.PlaceableContent) null, placeableIndex);
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String placeableText,
            String placeableIndex) {
        // Null or empty text gives empty content, since PlaceableContent.add skips such text.
        return createPlaceable(closingType, new PlaceableContentBuilder.PlaceableContent(placeableText),
                placeableIndex);
    }

    @Override
    public String type() {
        return _type;
    }
}
