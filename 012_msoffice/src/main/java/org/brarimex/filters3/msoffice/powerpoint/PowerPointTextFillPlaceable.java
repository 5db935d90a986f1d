/*
 * Carries a TextFillInfo next to the placeable data kept by TypedPlaceable;
 * PowerPointTextFillPlaceableType sets the info right after construction, and it is null when the
 * text is not a text-fill tag.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class PowerPointTextFillPlaceable extends TypedPlaceable {

    private TextFillInfo _textFillInfo;

    public PowerPointTextFillPlaceable(PlaceableClosingType closingType,
            String placeableText, PlaceableTypeHolder type, String index){
         super(closingType, placeableText, type, index);
    }
    TextFillInfo getTextFillInfo() {
        return _textFillInfo;
    }
    void setTextFillInfo(TextFillInfo textFillInfo) {
        this._textFillInfo = textFillInfo;
    }

}
