/*
 * Shape placeable that pairs its tag text with a PositionInfo. WordShapePlaceableType sets the
 * position after construction, so it stays null when the tag text held no readable position.
 */
package org.brarimex.filters3.msoffice.word.placeables;

import org.brarimex.filters3.msoffice.word.PositionInfo;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

/**
 * Placeable for shape
 * 
 *
 */
public class WordShapePlaceable extends TypedPlaceable {

	private PositionInfo _positionInfo;

	public WordShapePlaceable(PlaceableClosingType closingType, String placeableText, String placeableIndex) {
		super(closingType, placeableText,
		        PlaceableTypeHolder.createInstance(WordShapePlaceableType.SHAPE_PLACEABLE_TYPE), placeableIndex);
	}

	public PositionInfo getPositionInfo() {
		return _positionInfo;
	}

	public void setPositionInfo(PositionInfo positionInfo) {
		_positionInfo = positionInfo;
	}

}
