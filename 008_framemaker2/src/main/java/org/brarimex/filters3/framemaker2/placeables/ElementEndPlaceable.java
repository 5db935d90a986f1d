/*
 * Placeable for an element-end marker. The constructor passes everything to TypedPlaceable, and
 * the closing element's tag is kept separately and set through setElementEndTag.
 */
package org.brarimex.filters3.framemaker2.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class ElementEndPlaceable extends TypedPlaceable {

    public ElementEndPlaceable(final PlaceableClosingType placeableClosingType, final String text,
            final PlaceableTypeHolder typeHolder, final String name) {
        super(placeableClosingType, text, typeHolder, name);
    }

    public String getElementEndTag() {
        return _elementEndTag;
    }

    public void setElementEndTag(String elementEndTag) {
        _elementEndTag = elementEndTag;
    }

    /**
     * Null until setElementEndTag is called, since the constructor does not set it.
     */
    private String _elementEndTag;

}
