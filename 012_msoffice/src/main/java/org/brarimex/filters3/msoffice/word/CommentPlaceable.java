/*
 * Standalone-capable placeable for comment range markers. It registers under the comment-range
 * type string and carries a position that CommentPlaceableType sets after construction.
 */
package org.brarimex.filters3.msoffice.word;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class CommentPlaceable extends TypedPlaceable {
    /**
     * Zero until setPosition is called; each factory in CommentPlaceableType sets it from the
     * order or from the parsed marker text.
     */
    private int position;

    public CommentPlaceable(PlaceableClosingType closingType, String content, String target) {

        super(closingType, content, PlaceableTypeHolder
                .createInstance(CommentPlaceableType.COMMENT_PLACEABLE_TYPE), target);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
