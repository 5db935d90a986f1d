/*
 * Placeable of the regex type that keeps, besides its tag text, the raw text the tag wraps.
 * WordRegexPlaceableType sets the captured text after construction, so it is null until then.
 */
package org.brarimex.filters3.msoffice.word.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

/**
 * Placeable representing text captured by a regular expression.
 * 
 *
 */
public class WordRegexPlaceable extends TypedPlaceable {

	/**
	 * Null when the tag text did not have the expected form.
	 */
	private String _capturedText;

	public WordRegexPlaceable(PlaceableClosingType closingType, String placeableText, String placeableIndex) {
		super(closingType, placeableText,
		        PlaceableTypeHolder.createInstance(WordRegexPlaceableType.REGEX_PLACEABLE_TYPE), placeableIndex);
	}

	public String getCapturedText() {
		return _capturedText;
	}

	public void setCapturedText(String capturedText) {
		_capturedText = capturedText;
	}

}
