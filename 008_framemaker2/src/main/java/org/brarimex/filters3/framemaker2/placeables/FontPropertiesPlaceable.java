/*
 * Adds a FontPropertiesInfo describing a font to a placeable whose closing type, text, type and id
 * are handled by TypedPlaceable.
 */
package org.brarimex.filters3.framemaker2.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class FontPropertiesPlaceable extends TypedPlaceable {

    /**
     * Null after construction and until setFontPropertiesInfo is called, so readers must allow for
     * null. It is held by reference, so later changes made through setters on that object show up
     * here.
     */
    private FontPropertiesInfo _fontPropertiesInfo;

    public FontPropertiesPlaceable(PlaceableClosingType closingType, String text, PlaceableTypeHolder type, String id) {
        super(closingType, text, type, id);
    }

    public FontPropertiesInfo getFontPropertiesInfo() {
        return _fontPropertiesInfo;
    }

    public void setFontPropertiesInfo(FontPropertiesInfo fontPropertiesInfo) {
        this._fontPropertiesInfo = fontPropertiesInfo;
    }
}
