/*
 * A typed placeable for a comment-range marker. It is always registered under the x-commentRange
 * type and carries the numeric position that CommentPlaceableType reads from, or writes into, the
 * marker text.
 */
package org.brarimex.filters3.msoffice.word.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class CommentPlaceable extends TypedPlaceable {

    /**
     * Stays 0 until setPosition is called; both CommentPlaceableType factories that build a
     * placeable set it right after construction.
     */
    private int position;

    public CommentPlaceable(PlaceableClosingType closingType, String value, String uniqueId) {
        super(closingType, value,
                PlaceableTypeHolder.createInstance(CommentPlaceableType.COMMENT_PLACEABLE_TYPE), uniqueId);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
