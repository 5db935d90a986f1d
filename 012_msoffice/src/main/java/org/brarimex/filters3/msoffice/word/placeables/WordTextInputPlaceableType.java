/*
 * Factory for text input placeables, which are built from a closing type and index alone. The
 * variants taking tag text or PlaceableContent throw UnsupportedOperationException, so callers
 * must use the two-argument createPlaceable.
 */
package org.brarimex.filters3.msoffice.word.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableUtils;
import org.brarimex.foundation3.placeables.TypedPlaceable;

/**
 * Factory for text input placeables.
 * 
 *
 */
public class WordTextInputPlaceableType implements PlaceableType {

	public static final String TEXT_INPUT_PLACEABLE_TYPE = "x-textInput";

	public static WordTextInputPlaceableType createInstance() {
		return new WordTextInputPlaceableType();
	}

	@Override
	public TypedPlaceable createPlaceable(PlaceableClosingType closingType, PlaceableContentBuilder.PlaceableContent value,
	        String placeableIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String placeableIndex) {
		// The closing type is passed to PlaceableUtils.checkStandaloneClosingType before the
		// placeable is built, so any closing type that check rejects stops here.
		PlaceableUtils.checkStandaloneClosingType(closingType);
		return new WordTextInputPlaceable(closingType, placeableIndex);
	}

	@Override
	public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String placeableText,
	        String placeableIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String type() {
		return TEXT_INPUT_PLACEABLE_TYPE;
	}

}
