/*
 * Typed placeable that also carries a PptxReflectionInfo.
 */
package org.brarimex.filters3.msoffice.pptx;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class PptxReflectionPlaceable extends TypedPlaceable {

    /**
     * Null until setReflectionInfo is called, which PptxReflectionPlaceableType does right after
     * construction.
     */
    private PptxReflectionInfo _reflectionInfo;

    public PptxReflectionPlaceable(PlaceableClosingType closingType,
            String placeableText, PlaceableTypeHolder typeHolder, String index) {
        super(closingType, placeableText, typeHolder, index);
    }

    public PptxReflectionInfo getReflectionInfo() {
        return _reflectionInfo;
    }

    public void setReflectionInfo(PptxReflectionInfo info) {
        _reflectionInfo = info;
    }
}
