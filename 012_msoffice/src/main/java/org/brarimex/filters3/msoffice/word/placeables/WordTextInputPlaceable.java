/*
 * Text input field placeable that carries no tag text: its constructor passes only the closing
 * type, the x-textInput type holder and the index to TypedPlaceable.
 */
package org.brarimex.filters3.msoffice.word.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

/**
 * Placeable representing text input field.
 * 
 *
 */
public class WordTextInputPlaceable extends TypedPlaceable {

	public WordTextInputPlaceable(PlaceableClosingType closingType, String placeableIndex) {
		super(closingType, PlaceableTypeHolder.createInstance(WordTextInputPlaceableType.TEXT_INPUT_PLACEABLE_TYPE),
		        placeableIndex);
	}

}
