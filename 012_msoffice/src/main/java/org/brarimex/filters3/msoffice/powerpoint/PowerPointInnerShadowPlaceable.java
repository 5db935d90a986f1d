/*
 * Typed placeable that also carries the inner shadow settings behind it, attached by the inner
 * shadow placeable type after construction.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class PowerPointInnerShadowPlaceable extends TypedPlaceable {

    /**
     * May be null, for instance when the placeable was built from text that did not match the
     * opening tag pattern.
     */
    private PowerPointInnerShadowInfo _shadowInfo;

    public PowerPointInnerShadowPlaceable(PlaceableClosingType closingType, String originalText, PlaceableTypeHolder type,
                                          String index) {
        super(closingType, originalText, type, index);
    }

    public PowerPointInnerShadowInfo getShadowInfo() {
        return _shadowInfo;
    }

    public void setShadowInfo(PowerPointInnerShadowInfo shadowInfo) {
        this._shadowInfo = shadowInfo;
    }

}
