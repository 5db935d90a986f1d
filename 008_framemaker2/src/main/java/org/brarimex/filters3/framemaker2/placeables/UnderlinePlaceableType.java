/*
 * Builds underline placeables in two shapes: an opening tag <mifUnderline type="..."> whose type
 * value is kept on the placeable, and a fixed closing tag </mifUnderline>. The opening text is
 * either parsed to recover the type or written from a given type. Every placeable shares the
 * x-mifUnderline type id, and callers reach the factory through the lazily created singleton from
 * getInstance.
 */
package org.brarimex.filters3.framemaker2.placeables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class UnderlinePlaceableType implements PlaceableType
{
	private static final String PLACEABLE_TYPE = "x-mifUnderline";
	private static final String OPEN = "<mifUnderline type=\"%s\">";
	private static final String CLOSE = "</mifUnderline>";
	/**
	 * Greedy and anchored, so the type runs to the last quote before the final >. For example,
	 * <mifUnderline type="Double"> gives Double. A type containing a line break does not match.
	 */
	private static final Pattern REGEX = Pattern.compile("^<mifUnderline type=\"(.*)\">$");

	private static UnderlinePlaceableType _underlinePlaceableType;

	public static UnderlinePlaceableType getInstance()
	{
		if (_underlinePlaceableType == null)
		{
			_underlinePlaceableType = new UnderlinePlaceableType();
		}
		return _underlinePlaceableType;
	}

	private UnderlinePlaceableType()
	{

	}

	@Override
	public TypedPlaceable createPlaceable(PlaceableClosingType closingType, PlaceableContentBuilder.PlaceableContent placeableContent, String index)
	{
		// Always throws UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String index)
	{
		// The text is always the closing tag, whatever closing type is passed in, and no underline
		// type is set.
		return new UnderlinePlaceable(closingType, CLOSE, PlaceableTypeHolder.createInstance(PLACEABLE_TYPE), index);
	}

	@Override
	public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String text, String index)
	{
		// The text is kept as given; if it is not an opening underline tag (the closing tag, for
		// example), the stored type is an empty string.
		final UnderlinePlaceable underlinePlaceable = new UnderlinePlaceable(closingType, text, PlaceableTypeHolder.createInstance(PLACEABLE_TYPE), index);
		underlinePlaceable.setUnderlineType(getUnderlineType(text));
		return underlinePlaceable;
	}

	public TypedPlaceable createPlaceable(String underlineType, String index)
	{
		// Always an opening placeable; a null type is formatted into the text as the word null.
		final UnderlinePlaceable underlinePlaceable = new UnderlinePlaceable(PlaceableClosingType.OPEN, createPlaceableText(underlineType), PlaceableTypeHolder.createInstance(PLACEABLE_TYPE), index);
		underlinePlaceable.setUnderlineType(underlineType);
		return underlinePlaceable;
	}

	@Override
	public String type()
	{
		return PLACEABLE_TYPE;
	}

	private String createPlaceableText(String underlineType)
	{
		return String.format(OPEN, underlineType);
	}

	private String getUnderlineType(String text)
	{
		final Matcher matcher = REGEX.matcher(text);
		if (matcher.find())
		{
			return matcher.group(1);
		}

		return "";
	}
}
