/*
 * A typed placeable for a footnote reference, always registered under the x-footnote type. It
 * carries the footnote position that FootnotePlaceableType either formats into the text or parses
 * back from it.
 */
package org.brarimex.filters3.msoffice.word.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class FootnotePlaceable extends TypedPlaceable {

    /**
     * Stays 0 until setFootnotePosition is called; both FootnotePlaceableType factories that build
     * a placeable set it right after construction.
     */
    private int _footnotePosition;

    public FootnotePlaceable(PlaceableClosingType closingType, String value, String uniqueId) {
        super(closingType, value,
                PlaceableTypeHolder.createInstance(FootnotePlaceableType.FOOTNOTE_PLACEABLE_TYPE), uniqueId);
    }

    public int getFootnotePosition() {
        return _footnotePosition;
    }

    public void setFootnotePosition(int footnotePosition) {
        _footnotePosition = footnotePosition;
    }
}
