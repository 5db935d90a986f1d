/*
 * Creates regex placeables in both directions. createCapturedPlaceable wraps captured text into a
 * <regex capturedText="..."/> tag, and the three-argument createPlaceable takes such a tag and
 * pulls the captured text back out. Both paths set the captured text on the new WordRegexPlaceable
 * after constructing it. The variants without text or with PlaceableContent throw
 * UnsupportedOperationException.
 */
package org.brarimex.filters3.msoffice.word.placeables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.TypedPlaceable;

/**
 * Factory for regular expression captured placeables.
 * 
 *
 */
public class WordRegexPlaceableType implements PlaceableType {

	public static final String REGEX_PLACEABLE_TYPE = "x-regex";

	/**
	 * DOTALL lets the captured text span line breaks. The greedy group ends at the last quote
	 * before the closing "/>, so captured text containing quotes survives a round trip: a"b
	 * becomes <regex capturedText="a"b"/> and parses back to a"b.
	 */
	private static final Pattern REGEX_PLACEABLE_PATTERN = Pattern
	        .compile("^<regex capturedText=\"(.*)\"/>$", Pattern.DOTALL);

	private static final String REGEX_PLACEABLE_VALUE = "<regex capturedText=\"%s\"/>";

	public static WordRegexPlaceableType createInstance() {
		return new WordRegexPlaceableType();
	}

	/**
	 * Create placeable for captured text
	 * 
	 * @param closingType
	 *            the placeable closing type
	 * @param capturedText
	 *            String the captured text
	 * @param placeableIndex
	 *            String the placeable index
	 * @return Placeable
	 */
	public TypedPlaceable createCapturedPlaceable(PlaceableClosingType closingType, String capturedText,
	        String placeableIndex) {
		String placeableText = getPlaceableText(capturedText);
		WordRegexPlaceable result = new WordRegexPlaceable(closingType, placeableText, placeableIndex);
		result.setCapturedText(capturedText);
		return result;
	}

	@Override
	public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String placeableIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String placeableText,
	        String placeableIndex) {
		WordRegexPlaceable result = new WordRegexPlaceable(closingType, placeableText, placeableIndex);
		String capturedText = getCapturedText(placeableText);
		result.setCapturedText(capturedText);
		return result;
	}

	@Override
	public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
	        PlaceableContentBuilder.PlaceableContent placeableContent, String placeableIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String type() {
		return REGEX_PLACEABLE_TYPE;
	}

	private String getCapturedText(String placeableText) {
		// Null when the text is not exactly one regex tag.
		String result = null;
		Matcher matcher = REGEX_PLACEABLE_PATTERN.matcher(placeableText);
		if (matcher.find()) {
			result = matcher.group(1);
		}
		return result;
	}

	private String getPlaceableText(String capturedText) {
		// The text is inserted without escaping; a null captured text is formatted as the word
		// null.
		String result = String.format(REGEX_PLACEABLE_VALUE, capturedText);
		return result;
	}

}
