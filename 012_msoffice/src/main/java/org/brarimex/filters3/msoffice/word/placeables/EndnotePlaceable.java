/*
 * A typed placeable for an endnote reference, always registered under the x-endnote type. It
 * carries the endnote position that EndnotePlaceableType either formats into the text or parses
 * back from it.
 */
package org.brarimex.filters3.msoffice.word.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class EndnotePlaceable extends TypedPlaceable {

    /**
     * Stays 0 until setEndnotePosition is called; both EndnotePlaceableType factories that build a
     * placeable set it right after construction.
     */
    private int _endnotePosition;

    public EndnotePlaceable(PlaceableClosingType closingType, String value, String uniqueId) {
        super(closingType, value,
                PlaceableTypeHolder.createInstance(EndnotePlaceableType.ENDNOTE_PLACEABLE_TYPE), uniqueId);
    }

    public int getEndnotePosition() {
        return _endnotePosition;
    }

    public void setEndnotePosition(int endnotePosition) {
        _endnotePosition = endnotePosition;
    }
}
