/*
 * Placeable that records, next to its tag text, the id of the text frame it refers to.
 * TextFramePlaceableType sets that id after construction.
 */
package org.brarimex.filters3.framemaker2.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class TextFramePlaceable extends TypedPlaceable {

    /**
     * Null until setTextFrameId is called. The factory's parsing path sets it to empty text when
     * the tag does not match.
     */
    private String _textFrameId;

    public TextFramePlaceable(final PlaceableClosingType closingType, final String value, final PlaceableTypeHolder holder,
                              final String id) {
        super(closingType, value, holder, id);
    }

    public String getTextFrameId() {
        return _textFrameId;
    }

    public void setTextFrameId(final String textFrameId) {
        _textFrameId = textFrameId;
    }

}
