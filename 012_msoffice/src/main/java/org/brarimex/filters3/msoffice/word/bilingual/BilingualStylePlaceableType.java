/*
 * Creates placeables for the single BILINGUAL_STYLE constant and converts in both directions
 * between a numeric style position and its tag text. Going from position to text formats the value
 * template, and going from text to position matches the anchored regex and parses the captured
 * digits. Both working factories give the placeable the x-bilingual-style type and record the
 * position on it.
 */
package org.brarimex.filters3.msoffice.word.bilingual;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.filters3.msoffice.word.PositionInfo;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public enum BilingualStylePlaceableType implements PlaceableType
{
	/**
	 * The template and the pattern must agree: position 3 formats to <bilingualStyle
	 * position="3"/>, and the regex captures 3 back from exactly that text, with no extra spaces
	 * or attributes allowed.
	 */
	BILINGUAL_STYLE("<bilingualStyle position=\"%d\"/>", Pattern.compile("^<bilingualStyle position=\"(\\d+)\"/>$"));

	public static final String BILINGUAL_STYLE_PLACEABLE_TYPE = "x-bilingual-style";

	private Pattern _regex;

	private String _value;

	private BilingualStylePlaceableType(String value, Pattern regex)
	{
		_regex = regex;
		_value = value;
	}

	/**
	 * Builds the tag text from the position, so the text and the stored position always match for
	 * placeables made here.
	 */
	public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
			int bilingualStylePosition, String placeableReference)
	{
		String placeableText = getPlaceableText(bilingualStylePosition);

		BilingualStylePlaceable bilingualStylePLaceable = new BilingualStylePlaceable(
				closingType, placeableText,
				PlaceableTypeHolder.createInstance(BILINGUAL_STYLE_PLACEABLE_TYPE),
				placeableReference);
		bilingualStylePLaceable.setBilingualStylePosition(bilingualStylePosition);
		return bilingualStylePLaceable;
	}

	/**
	 * Only the overloads that take a position or a tag text are supported; this one throws
	 * UnsupportedOperationException.
	 */
	public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
			PlaceableContentBuilder.PlaceableContent placeableContents, String placeableReference)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Throws because a placeable of this type cannot be made without a position or a tag text to
	 * read one from.
	 */
	@Override
	public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
			String placeableReference)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Reads the position back from placeableText. Text that does not match the pattern makes
	 * getPositionInfo return null, and the getPosition call then throws NullPointerException.
	 * Digits beyond the int range make Integer.parseInt throw NumberFormatException.
	 */
	public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
			String placeableText, String placeableReference)
	{

		BilingualStylePlaceable bilingualStylePLaceable = new BilingualStylePlaceable(
				closingType, placeableText,
				PlaceableTypeHolder.createInstance(BILINGUAL_STYLE_PLACEABLE_TYPE),
				placeableReference);

		bilingualStylePLaceable
				.setBilingualStylePosition(getPositionInfo(placeableText).getPosition());

		return bilingualStylePLaceable;
	}

	public String type()
	{
		return BILINGUAL_STYLE_PLACEABLE_TYPE;
	}

	public String value()
	{
		return _value;
	}

	private String getPlaceableText(int bilingualStylePosition)
	{
		return String.format(getValue(), bilingualStylePosition);
	}

	/**
	 * The pattern is anchored at both ends, so there is at most one match and the loop returns on
	 * its first pass; for example "<bilingualStyle position="12"/>" yields 12.
	 */
	private PositionInfo getPositionInfo(String bilingualStylePosition)
	{
		Matcher matcher = regex().matcher(bilingualStylePosition);
		while (matcher.find())
		{
			String position = matcher.group(1);
			return new PositionInfo(Integer.parseInt(position));
		}
		return null;
	}

	private String getValue()
	{
		return value();
	}

	private Pattern regex()
	{
		return _regex;
	}
}
