/*
 * Creates shape placeables from either a PositionInfo or tag text. From a position,
 * createPlaceable picks the tag form by closing type, formats the position into it and attaches
 * the PositionInfo. From text, it keeps the text as given and parses the position back out with
 * SHAPE_PLACEABLE_REGEX. The start and end formats and the regex must agree, since the regex is
 * the text path's only way to recover a position.
 */
package org.brarimex.filters3.msoffice.word.placeables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.filters3.msoffice.word.PositionInfo;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.TypedPlaceable;

/**
 * Factory for shape placeables
 * 
 *
 */
public class WordShapePlaceableType implements PlaceableType {

	public static final String SHAPE_PLACEABLE_TYPE = "x-shape";

	/**
	 * The optional slash lets one pattern read both the start and the end form; only unsigned
	 * digits match.
	 */
	private static final Pattern SHAPE_PLACEABLE_REGEX = Pattern.compile("^</?shape position=\"(\\d+)\"/>$");

	private static final String SHAPE_START_PLACEABLE_VALUE = "<shape position=\"%d\"/>";

	private static final String SHAPE_END_PLACEABLE_VALUE = "</shape position=\"%d\"/>";

	public static WordShapePlaceableType createInstance() {
		return new WordShapePlaceableType();
	}

	@Override
	public TypedPlaceable createPlaceable(PlaceableClosingType closingType, PlaceableContentBuilder.PlaceableContent value,
	        String placeableIndex) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Create shape placeable based on the position index
	 * 
	 * @param PlaceableClosingType
	 *            closingType the closing type
	 * @param PositionInfo
	 *            positinoInfo the positionInfo object
	 * @param String
	 *            placeableIndex the placeable index
	 * @return Placeable the shape placeable
	 */
	public TypedPlaceable createPlaceable(PlaceableClosingType closingType, PositionInfo positinoInfo,
	        String placeableIndex) {

		WordShapePlaceable result;
		// Position 3 gives <shape position="3"/> for OPEN and STANDALONE and </shape
		// position="3"/> for CLOSE; any other closing type falls to the default branch and is
		// built as OPEN.
		switch (closingType) {
			case STANDALONE:
				String placeableText = getPlaceableText(SHAPE_START_PLACEABLE_VALUE, positinoInfo);
				result = createShapePlaceable(PlaceableClosingType.STANDALONE, placeableText, placeableIndex);
				break;
			case CLOSE:
				placeableText = getPlaceableText(SHAPE_END_PLACEABLE_VALUE, positinoInfo);
				result = createShapePlaceable(PlaceableClosingType.CLOSE, placeableText, placeableIndex);
				break;
			case OPEN:
			default:
				placeableText = getPlaceableText(SHAPE_START_PLACEABLE_VALUE, positinoInfo);
				result = createShapePlaceable(PlaceableClosingType.OPEN, placeableText, placeableIndex);
				break;
		}

		// The same PositionInfo object is attached to the placeable. It must be non-null, because
		// the formatting above already reads its position.
		result.setPositionInfo(positinoInfo);
		return result;
	}

	@Override
	public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String placeableIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String placeableText,
	        String placeableIndex) {
		WordShapePlaceable result = createShapePlaceable(closingType, placeableText, placeableIndex);

		// The closing type is not checked against the tag, so a CLOSE placeable built from a start
		// tag still gets that tag's position.
		PositionInfo positionInfo = getPositionInfo(placeableText);
		result.setPositionInfo(positionInfo);

		return result;
	}

	@Override
	public String type() {
		return SHAPE_PLACEABLE_TYPE;
	}

	private WordShapePlaceable createShapePlaceable(PlaceableClosingType closingType, String placeableText,
	        String placeableIndex) {
		return new WordShapePlaceable(closingType, placeableText, placeableIndex);
	}

	private String getPlaceableText(String placeableValue, PositionInfo positionInfo) {
		String result = String.format(placeableValue, positionInfo.getPosition());
		return result;
	}

	private PositionInfo getPositionInfo(String placeableText) {
		// Null when the text does not match; more digits than an int can hold make parseInt throw.
		PositionInfo result = null;

		Matcher matcher = SHAPE_PLACEABLE_REGEX.matcher(placeableText);
		if (matcher.find()) {
			String position = matcher.group(1);
			result = new PositionInfo(Integer.parseInt(position));
		}

		return result;
	}

}
