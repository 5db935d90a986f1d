/*
 * Typed placeable for the pptxUnderline tag that carries the parsed PptxUnderlineInfo beside the
 * tag text given to the superclass. The info stays null until setUnderlineInfo is called after
 * construction.
 */
package org.brarimex.filters3.msoffice.pptx;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class PptxUnderlinePlaceable extends TypedPlaceable {

    private PptxUnderlineInfo _underlineInfo;

    public PptxUnderlinePlaceable(PlaceableClosingType type, String value, PlaceableTypeHolder placeableType,
                                  String placeableIndex) {
        super(type, value, placeableType, placeableIndex);
    }

    public PptxUnderlineInfo getUnderlineInfo() {
        return _underlineInfo;
    }

    public void setUnderlineInfo(PptxUnderlineInfo underlineInfo) {
        _underlineInfo = underlineInfo;
    }

}
