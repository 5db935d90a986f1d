/*
 * Placeable for a footnote reference marker, registered under the footnote type string. It carries
 * the footnote position that FootnotePlaceableType sets from an order or from parsed marker text.
 */
package org.brarimex.filters3.msoffice.word;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class FootnotePlaceable extends TypedPlaceable {
    /**
     * Zero until setFootnotePosition is called.
     */
    private int _footnotePosition;

    public FootnotePlaceable(PlaceableClosingType closingType, String content, String target) {
        super(closingType, content, PlaceableTypeHolder.createInstance(FootnotePlaceableType.FOOTNOTE_PLACEABLE_TYPE),
                target);
    }

    public int getFootnotePosition() {
        return _footnotePosition;
    }

    public void setFootnotePosition(int footnotePosition) {
        _footnotePosition = footnotePosition;
    }
}
