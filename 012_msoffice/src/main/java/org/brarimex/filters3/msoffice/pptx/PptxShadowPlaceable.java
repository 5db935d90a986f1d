/*
 * Typed placeable for the pptxShadow tag that keeps the parsed PptxShadowInfo next to the tag text
 * passed to the superclass. The info is attached after construction and stays null until
 * setShadowInfo is called.
 */
package org.brarimex.filters3.msoffice.pptx;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class PptxShadowPlaceable extends TypedPlaceable {

    private PptxShadowInfo _shadowInfo;

    public PptxShadowPlaceable(PlaceableClosingType type, String value, PlaceableTypeHolder placeableType,
                               String placeableIndex) {
        super(type, value, placeableType, placeableIndex);
    }

    public PptxShadowInfo getShadowInfo() {
        return _shadowInfo;
    }

    public void setShadowInfo(PptxShadowInfo shadowInfo) {
        _shadowInfo = shadowInfo;
    }

}
