/*
 * A typed placeable that carries, besides its text, a PositionInfo and a SmartTagPlaceableType
 * value. Both stay null until their setters run, since the constructor sets neither.
 */
package org.brarimex.filters3.msoffice.word.placeables;

import org.brarimex.filters3.msoffice.word.PositionInfo;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class SmartTagPlaceable extends TypedPlaceable {

    private PositionInfo _position;

    /**
     * Set independently of the type holder given to the constructor, and nothing here keeps the
     * two in step.
     */
    private SmartTagPlaceableType _smartTagType;


    public SmartTagPlaceable(PlaceableClosingType closingType, String placeableText, PlaceableTypeHolder type, String index) {
        super(closingType, placeableText, type, index);
    }

    public PositionInfo getPosition() {
        return _position;
    }

    public SmartTagPlaceableType getSmartTagType() {
        return _smartTagType;
    }

    public void setPosition(PositionInfo pos) {
        _position = pos;
    }


    public void setSmartTagType(SmartTagPlaceableType smartTagType) {
        _smartTagType = smartTagType;
    }





}
