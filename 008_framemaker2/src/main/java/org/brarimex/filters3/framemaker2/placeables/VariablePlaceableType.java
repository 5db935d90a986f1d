/*
 * Converts between the text of a self-closing mifVariable tag and a VariableInfo holding its name
 * and locked values, and wraps both in a VariablePlaceable. Parsing uses an anchored pattern built
 * when the class loads from the two attribute names. Writing emits the same names in the same
 * order and skips blank values, so text written here parses back to the same non-blank values.
 * Every placeable this class creates is standalone.
 */
package org.brarimex.filters3.framemaker2.placeables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class VariablePlaceableType implements PlaceableType
{
	private static final String TAG_NAME = "mifVariable";
	private static final String PLACEABLE_TYPE = "x-mifVariable";
	/**
	 * Each attribute forms two groups, so the name value is in group 2 and the locked value in
	 * group 4. They must appear in that order, each separated by a single space. A value ends at
	 * the first double quote that is followed by another attribute or by the tag end.
	 */
	private static final String REGEX_ATTRIBUTE_FORMAT = "( %s=\"((?:[^\"]|\"(?! \\w+=\"|/>$))*+)\")?";
	private static final String PLACEABLE_ATTRIBUTE_FORMAT = " %s=\"%s\"";
	private static final String LESS_THAN_CHAR = "<";
	private static final String GREATER_THAN_CHAR = ">";
	private static final String CARRET_CHAR = "^";
	private static final String SLASH_CHAR = "/";
	private static final String DOLLAR_CHAR = "$";
	private static final String NAME_ATTRIBUTE = "name";
	private static final String LOCKED_ATTRIBUTE = "locked";

	/**
	 * Compiles to ^<mifVariable, then the name group, the locked group and />$. The bare tag
	 * <mifVariable/> also matches and gives two null values.
	 */
	private static final Pattern REGEX = Pattern.compile(buildRegexString());

	private static VariablePlaceableType _variablePlaceableType;

	/**
	 * Creates the instance on the first call and returns that same object on every later one.
	 */
	public static VariablePlaceableType getInstance()
	{
		if (_variablePlaceableType == null)
		{
			_variablePlaceableType = new VariablePlaceableType();
		}

		return _variablePlaceableType;
	}

	private static String buildRegexString()
	{
		final StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(CARRET_CHAR);
		stringBuilder.append(LESS_THAN_CHAR);
		stringBuilder.append(TAG_NAME);
		stringBuilder.append(createRegexAttribute(NAME_ATTRIBUTE));
		stringBuilder.append(createRegexAttribute(LOCKED_ATTRIBUTE));
		stringBuilder.append(SLASH_CHAR);
		stringBuilder.append(GREATER_THAN_CHAR);
		stringBuilder.append(DOLLAR_CHAR);
		return stringBuilder.toString();
	}

	private static String createRegexAttribute(String attributeName)
	{
		return String.format(REGEX_ATTRIBUTE_FORMAT, attributeName);
	}

	private VariablePlaceableType()
	{
	}

	/**
	 * Always throws UnsupportedOperationException; variable placeables come only from tag text or
	 * from a VariableInfo.
	 */
	@Override
	public TypedPlaceable createPlaceable(PlaceableClosingType closingType, PlaceableContentBuilder.PlaceableContent placeableContent, String index)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Always throws as well, whatever closing type is passed.
	 */
	@Override
	public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String index)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * The closing type argument is not used, and the placeable is always STANDALONE. If the text
	 * is not a matching tag, the info set on it is null.
	 */
	@Override
	public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String text, String index)
	{
		final VariablePlaceable variablePlaceable = new VariablePlaceable(PlaceableClosingType.STANDALONE, text, PlaceableTypeHolder.createInstance(PLACEABLE_TYPE), index);
		variablePlaceable.setVariableInfo(createVariableInfo(text));
		return variablePlaceable;
	}

	public TypedPlaceable createPlaceable(VariableInfo variableInfo, String index)
	{
		// The given info object itself is stored, not a copy, so later changes to it show through
		// while the text stays as it was built.
		final VariablePlaceable variablePlaceable = new VariablePlaceable(PlaceableClosingType.STANDALONE, createPlaceableText(variableInfo), PlaceableTypeHolder.createInstance(PLACEABLE_TYPE), index);
		variablePlaceable.setVariableInfo(variableInfo);
		return variablePlaceable;
	}

	@Override
	public String type()
	{
		return PLACEABLE_TYPE;
	}

	/**
	 * Example: name Page and locked Yes give <mifVariable name="Page" locked="Yes"/>. A blank
	 * locked value gives <mifVariable name="Page"/>, which parses back with locked null.
	 */
	private String createPlaceableText(VariableInfo variableInfo)
	{
		final StringBuilder textBuilder = new StringBuilder();
		textBuilder.append(LESS_THAN_CHAR).append(TAG_NAME);
		textBuilder.append(createPlaceableTextAttribute(NAME_ATTRIBUTE, variableInfo.getName()));
		textBuilder.append(createPlaceableTextAttribute(LOCKED_ATTRIBUTE, variableInfo.getLocked()));
		textBuilder.append(SLASH_CHAR).append(GREATER_THAN_CHAR);
		return textBuilder.toString();
	}

	private String createPlaceableTextAttribute(String attributeName, String attributeValue)
	{
		// Null, empty and whitespace-only values produce no attribute at all.
		if (StringUtils.isNotBlank(attributeValue))
		{
			return String.format(PLACEABLE_ATTRIBUTE_FORMAT, attributeName, attributeValue);
		}

		return "";
	}

	/**
	 * Returns null when the whole text does not match. Otherwise each value is null when its
	 * attribute is absent, and an empty string when it is written as an empty pair of quotes.
	 */
	private VariableInfo createVariableInfo(String text)
	{
		final Matcher matcher = REGEX.matcher(text);

		if (matcher.find())
		{
			final VariableInfo variableInfo = new VariableInfo();
			variableInfo.setName(matcher.group(2));
			variableInfo.setLocked(matcher.group(4));
			return variableInfo;
		}

		return null;
	}
}
