/*
 * Placeable for an element-begin marker that carries the ElementBeginInfo it was built from or
 * parsed into alongside its tag text. ElementBeginPlaceableType creates it with the STANDALONE
 * closing type and attaches the info after construction.
 */
package org.brarimex.filters3.framemaker2.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class ElementBeginPlaceable extends TypedPlaceable {

    public ElementBeginPlaceable(final PlaceableClosingType placeableClosingType, final String text,
            final PlaceableTypeHolder typeHolder, final String name) {
        super(placeableClosingType, text, typeHolder, name);
    }

    public ElementBeginInfo getElementInfo() {
        return _elementInfo;
    }

    public void setElementInfo(ElementBeginInfo elementBeginInfo) {
        _elementInfo = elementBeginInfo;
    }

    /**
     * Null until setElementInfo is called. ElementBeginPlaceableType leaves it null when the text
     * does not match its pattern.
     */
    private ElementBeginInfo _elementInfo;

}
