/*
 * Placeable that always carries the escapement type key and keeps a signed offset beside its text;
 * the offset stays 0 until setOffset is called, which the escapement factory does right after
 * construction.
 */
package org.brarimex.filters3.msoffice.common;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class PresentationEscapementPlaceable extends TypedPlaceable {

    private short _offset;

    public PresentationEscapementPlaceable(PlaceableClosingType closingType,
            String value, String id) {
        super(closingType, value, PlaceableTypeHolder.createInstance(PresentationEscapementPlaceableType.ESCAPEMENT_PLACEABLE_TYPE), id);
    }

    public short getOffset() {
        return _offset;
    }

    public void setOffset(short offset) {
        _offset = offset;
    }
}
