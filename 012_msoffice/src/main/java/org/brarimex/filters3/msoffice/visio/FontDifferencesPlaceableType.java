/*
 * Converts font-difference markup to placeables and back. The three-argument createPlaceable
 * parses existing text, and the four-argument one builds text from a differences string. Both use
 * the format "<font differences={...}/>", so opening text built here parses again to the same
 * content when it has no line breaks.
 */
package org.brarimex.filters3.msoffice.visio;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class FontDifferencesPlaceableType implements PlaceableType
{
	public static final String FONT_DIFFERENCES = "x-fontDifferences";

	/**
	 * Anchored at both ends with a greedy group, so "<font differences={a}{b}/>" yields "a}{b".
	 * Because '.' excludes line terminators, differences containing line breaks don't match.
	 */
	private static final Pattern FONT_DIFFERENCES_REGEX = Pattern.compile("^<font differences=\\{(.*)\\}/>$");
	private static final String FONT_DIFFERENCES_VALUE = "<font differences={%s}/>";
	private static final String FONT_DIFFERENCES_CLOSE = "</font differences>";

	public static FontDifferencesPlaceableType createInstance()
	{
		return new FontDifferencesPlaceableType();
	}

	public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
			PlaceableContentBuilder.PlaceableContent placeableContent,
			String id)
	{
		throw new RuntimeException("Not implemented 2");
	}

	@Override
	public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String placeableText)
	{
		throw new RuntimeException("Not implemented 1");
	}

	public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String placeableText, String id)
	{
		FontDifferencesPlaceable placeable = null;

		// Opening text that doesn't match the pattern yields null. Any other closing type is
		// wrapped as given, without parsing.
		if (closingType.equals(PlaceableClosingType.OPEN))
		{
			Matcher matcher = getRegex().matcher(placeableText);
			if (matcher.find())
			{
				String differencesText = matcher.group(1);
				// Example: "<font differences={abc}/>" passes "abc" here.
				DiagramCharFormatInfo differences = DiagramFormatUtils.getCharInfoFromPlaceable(differencesText);

				placeable = new FontDifferencesPlaceable(closingType, placeableText, id);
				placeable.setDifferences(differences);
			}
		}
		else
		{
			placeable = new FontDifferencesPlaceable(closingType, placeableText, id);
		}

		return placeable;
	}

	public TypedPlaceable createPlaceable(PlaceableClosingType type, String differences, String index, String rid)
	{
		String placeableText = getPlaceableText(differences);
		FontDifferencesPlaceable placeable;

		// Any closing type other than OPEN becomes CLOSE with the fixed closing text, so the
		// formatted differences text is used only for OPEN.
		if (type.equals(PlaceableClosingType.OPEN))
		{
			placeable = new FontDifferencesPlaceable(PlaceableClosingType.OPEN, placeableText, index);
		}
		else
		{
			placeable = new FontDifferencesPlaceable(PlaceableClosingType.CLOSE, FONT_DIFFERENCES_CLOSE, index);
		}
		placeable.setReferenceId(rid);

		return placeable;
	}

	/**
	 * Returns the same string the placeable constructor passes to PlaceableTypeHolder, so the type
	 * and its placeables agree.
	 */
	public String type()
	{
		return FontDifferencesPlaceableType.FONT_DIFFERENCES;
	}

	private String getPlaceableText(String differences)
	{
		return String.format(FONT_DIFFERENCES_VALUE, differences);
	}

	private Pattern getRegex()
	{
		return FONT_DIFFERENCES_REGEX;
	}
}
