/*
 * Extends the typed placeable with one extra string, the hidden text, kept next to the placeable
 * text handed to the superclass. Both constructors leave the hidden text null. HiddenPlaceableType
 * fills it right after construction, so code that builds one directly must call setHiddenText
 * itself.
 */
package org.brarimex.filters3.msoffice.word.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class HiddenPlaceable extends TypedPlaceable {

    private String _hiddenText;

    public HiddenPlaceable(PlaceableClosingType closingType, PlaceableContentBuilder.PlaceableContent content,
                           PlaceableTypeHolder type, String index) {
        super(closingType, content, type, index);
    }
    
    public HiddenPlaceable(PlaceableClosingType closingType, String text, PlaceableTypeHolder type, String index) {
        super(closingType, text, type, index);
    }

    public String getHiddenText() {
        return _hiddenText;
    }

    public void setHiddenText(String text) {
        _hiddenText = text;
    }

}
