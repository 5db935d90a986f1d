/*
 * Placeable for a hyperlink value whose type holder comes from the caller. It adds only an integer
 * position, which stays zero until setPosition is called.
 */
package org.brarimex.filters3.msoffice.word;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class HyperlinkValuePlaceable extends TypedPlaceable {
    private int _position;

    public HyperlinkValuePlaceable(PlaceableClosingType closingType, String content,
            final PlaceableTypeHolder placeableType, String target) {
        super(closingType, content, placeableType, target);
    }

    public int getPosition() {
        return _position;
    }

    public void setPosition(int schedulePosition) {
        _position = schedulePosition;
    }
}
