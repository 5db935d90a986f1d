package org.brarimex.foundation3.placeables;

/**
 * Opens or closes a run with a font format; an opening one carries the {@link FontFormatInfo}.
 */
public class FontFormatPlaceable extends TypedPlaceable {

    /**
     * Null when the placeable was built without text, or from text that FontFormatPlaceableType
     * could not parse.
     */
    private FontFormatInfo _fontFormatInfo;

    public FontFormatPlaceable(PlaceableClosingType closingType, PlaceableContentBuilder.PlaceableContent content,
            PlaceableTypeHolder type, String index, FontFormatInfo fontFormatInfo) {
        super(closingType, content, type, index);
        _fontFormatInfo = fontFormatInfo;
    }

    public FontFormatInfo getFontFormatInfo() {
        return _fontFormatInfo;
    }
}
