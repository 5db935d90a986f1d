/*
 * Placeable that carries an outer shadow's settings alongside its text, closing type, type holder
 * and index.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class PowerPointOuterShadowPlaceable extends TypedPlaceable {

    /**
     * Null until setShadowInfo is called, since the constructor does not set it. The info object
     * is held by reference, not copied.
     */
    private PowerPointOuterShadowInfo _shadowInfo;

    public PowerPointOuterShadowPlaceable(PlaceableClosingType closingType, String text, PlaceableTypeHolder type,
            String index) {
        super(closingType, text, type, index);
    }

    public PowerPointOuterShadowInfo getShadowInfo() {
        return _shadowInfo;
    }

    public void setShadowInfo(PowerPointOuterShadowInfo shadowInfo) {
        _shadowInfo = shadowInfo;
    }
}
