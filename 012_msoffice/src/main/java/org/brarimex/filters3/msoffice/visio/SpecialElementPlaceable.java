/*
 * A placeable whose type is always x-specialElement and which carries a SpecialElementInfo that
 * ShapeAligner turns back into a Pp, Tp or Fld element.
 */
package org.brarimex.filters3.msoffice.visio;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class SpecialElementPlaceable extends TypedPlaceable {

    /**
     * Stays null until setInfo is called; both factory methods in SpecialElementPlaceableType set
     * it right after construction.
     */
    SpecialElementInfo _info;

    public SpecialElementPlaceable(PlaceableClosingType closingType,
            String placeableText, String index) {
        super(closingType, placeableText,
                PlaceableTypeHolder.createInstance(
                        SpecialElementPlaceableType.SPECIAL_ELEMENT_PLACEABLE_TYPE),
                index);
    }

    protected SpecialElementInfo getInfo() {
        return _info;
    }

    protected void setInfo(SpecialElementInfo info) {
        _info = info;
    }

}
