/*
 * Placeable for an endnote reference marker, registered under the endnote type string, that holds
 * the endnote position EndnotePlaceableType sets from an order or from parsed marker text.
 */
package org.brarimex.filters3.msoffice.word;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class EndnotePlaceable extends TypedPlaceable {
    /**
     * Zero until setEndnotePosition is called.
     */
    private int _endnotePosition;

    public EndnotePlaceable(PlaceableClosingType closingType, String content, String target) {
        super(closingType, content, PlaceableTypeHolder.createInstance(EndnotePlaceableType.ENDNOTE_PLACEABLE_TYPE),
                target);
    }

    public int getEndnotePosition() {
        return _endnotePosition;
    }

    public void setEndnotePosition(int schedulePosition) {
        _endnotePosition = schedulePosition;
    }
}
