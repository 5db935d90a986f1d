/*
 * Carries a glow effect description alongside the generic typed placeable, so code holding the
 * placeable can recover the colour and radius behind it.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class PowerPointGlowPlaceable extends TypedPlaceable {

    /**
     * Set by the glow placeable type after construction; it stays null until then, and the type
     * may itself pass null.
     */
    private GlowEffectInfo _glowEffectInfo;

    public PowerPointGlowPlaceable(PlaceableClosingType closingType, String originalText, PlaceableTypeHolder type,
                                   String index) {
        super(closingType, originalText, type, index);
    }

    public GlowEffectInfo getGlowEffectInfo() {
        return _glowEffectInfo;
    }

    public void setGlowEffectInfo(GlowEffectInfo glowEffectInfo) {
        _glowEffectInfo = glowEffectInfo;
    }
}
