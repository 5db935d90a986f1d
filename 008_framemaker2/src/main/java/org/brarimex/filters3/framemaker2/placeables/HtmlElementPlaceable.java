/*
 * Placeable of the mifHtmlElement kind that carries, next to its text, the bare value that
 * HtmlElementPlaceableType takes from the tag or writes into it.
 */
package org.brarimex.filters3.framemaker2.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class HtmlElementPlaceable extends TypedPlaceable {

    /**
     * Set to the empty string when parsed text does not match the tag form.
     */
    private String _htmlElementValue;

    public HtmlElementPlaceable(PlaceableClosingType closingType, String text,
            PlaceableTypeHolder type, String id) {
        super(closingType, text, type, id);
    }

    public String getHtmlElementValue() {
        return _htmlElementValue;
    }

    public void setHtmlElementValue(String htmlElementValue) {
        _htmlElementValue = htmlElementValue;
    }
}
