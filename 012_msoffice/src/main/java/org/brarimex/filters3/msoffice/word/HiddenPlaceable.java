/*
 * Placeable for hidden text. Unlike the other marker placeables here, it takes its type holder
 * from the caller and has constructors for either builder content or a plain string. It keeps the
 * hidden text apart from the marker so the text can be read without parsing.
 */
package org.brarimex.filters3.msoffice.word;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class HiddenPlaceable extends TypedPlaceable {
    /**
     * Null until setHiddenText is called. HiddenPlaceableType sets it to null when the marker text
     * does not match.
     */
    private String _hiddenText;

    public HiddenPlaceable(PlaceableClosingType closingType, PlaceableContentBuilder.PlaceableContent placeableContent,
            final PlaceableTypeHolder placeableType, String target) {
        super(closingType, placeableContent, placeableType, target);
    }

    public HiddenPlaceable(PlaceableClosingType closingType, String value, final PlaceableTypeHolder placeableType,
            String target) {
        super(closingType, value, placeableType, target);
    }

    public String getHiddenText() {
        return _hiddenText;
    }

    public void setHiddenText(String hiddenText) {
        _hiddenText = hiddenText;
    }
}
