/*
 * Placeable of the mifHtmlEntity kind that carries, next to its text, the bare value that
 * HtmlEntityPlaceableType takes from the tag or writes into it.
 */
package org.brarimex.filters3.framemaker2.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class HtmlEntityPlaceable extends TypedPlaceable {

    /**
     * Set to the empty string when parsed text does not match the tag form.
     */
    private String _htmlEntityValue;

    public HtmlEntityPlaceable(PlaceableClosingType closingType, String text,
            PlaceableTypeHolder type, String id) {
        super(closingType, text, type, id);
    }

    public String getHtmlEntityValue() {
        return _htmlEntityValue;
    }

    public void setHtmlEntityValue(String htmlEntityValue) {
        _htmlEntityValue = htmlEntityValue;
    }

}
