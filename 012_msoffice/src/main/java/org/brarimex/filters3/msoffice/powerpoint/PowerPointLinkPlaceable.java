/*
 * Typed placeable that also carries the PowerPointLinkInfo describing its hyperlink.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class PowerPointLinkPlaceable extends TypedPlaceable {

    /**
     * Null until setLinkInfo is called.
     */
    private PowerPointLinkInfo _linkInfo;

    public PowerPointLinkPlaceable(PlaceableClosingType closingType,
                                   String originalText, PlaceableTypeHolder type, String index) {
        super(closingType, originalText, type, index);
    }

    public PowerPointLinkInfo getLinkInfo() {
        return _linkInfo;
    }

    public void setLinkInfo(PowerPointLinkInfo linkInfo) {
        this._linkInfo = linkInfo;
    }
}
