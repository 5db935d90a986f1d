/*
 * Link placeable that carries a PptxLinkInfo beside its tag text, closing type, type holder and
 * index; the constructor does not set the info, which stays null until setLinkInfo is called.
 */
package org.brarimex.filters3.msoffice.pptx;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class PptxLinkPlaceable extends TypedPlaceable {

    private PptxLinkInfo _linkInfo;

    public PptxLinkPlaceable(PlaceableClosingType closingType, String text, PlaceableTypeHolder type, String index) {
        super(closingType, text, type, index);
    }

    public PptxLinkInfo getLinkInfo() {
        return _linkInfo;
    }

    public void setLinkInfo(PptxLinkInfo linkInfo) {
        _linkInfo = linkInfo;
    }
}
