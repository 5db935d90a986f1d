/*
 * Converts between the text of a self-closing mifTextInset tag and a TextInsetInfo that holds its
 * 28 attribute values, and wraps both in a TextInsetPlaceable. Parsing uses one anchored pattern,
 * built when the class loads, from the attribute names in a fixed order. Writing goes through
 * createPlaceableText, which emits the same names in the same order, so tag text produced here is
 * accepted by the parser. Callers obtain the single instance through getInstance. Two of the
 * overridden createPlaceable methods throw instead of building anything.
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

/**
 * Holds no per-instance state; all parsing and text building go through the static REGEX and the
 * private helpers below.
 */
public class TextInsetPlaceableType implements PlaceableType
{
	/**
	 * Used both in the pattern and when writing tag text, so changing it changes what is parsed
	 * and what is produced alike.
	 */
	private static final String TAG_NAME = "mifTextInset";
	/**
	 * Each attribute becomes an optional group with two capture groups, the outer one for the
	 * whole attribute and the inner one for its value, so attribute number n (counting from 1) has
	 * its value in group 2n. A value ends at the first double quote that is followed by another
	 * attribute or by the tag end, so it may hold double quotes itself.
	 */
	private static final String REGEX_ATTRIBUTE_FORMAT = "( %s=\"((?:[^\"]|\"(?! \\w+=\"|/>$))*+)\")?";
	/**
	 * Write-side counterpart of the pattern's attribute group: a leading space, the name, and the
	 * value in double quotes, inserted as given.
	 */
	private static final String PLACEABLE_ATTRIBUTE_FORMAT = " %s=\"%s\"";
	private static final String LESS_THAN_CHAR = "<";
	private static final String GREATER_THAN_CHAR = ">";
	private static final String CARRET_CHAR = "^";
	private static final String SLASH_CHAR = "/";
	private static final String DOLLAR_CHAR = "$";
	private static final String NAME_ATTRIBUTE = "name";
	private static final String SRC_FILE_ATTRIBUTE = "srcFile";
	private static final String AUTO_UPDATE_ATTRIBUTE = "autoUpdate";
	private static final String LAST_UPDATE_SECONDS_ATTRIBUTE = "lastUpdateSeconds";
	private static final String LAST_UPDATE_MICROSECONDS_ATTRIBUTE = "lastUpdateMicroseconds";
	private static final String LOCKED_ATTRIBUTE = "locked";
	private static final String IMPORT_HINT_ATTRIBUTE = "importHint";
	private static final String USER_STRING_ATTRIBUTE = "userString";
	private static final String API_CLIENT_NAME_ATTRIBUTE = "apiClientName";
	private static final String API_CLIENT_SOURCE_ATTRIBUTE = "apiClientSource";
	private static final String API_CLIENT_TYPE_ATTRIBUTE = "apiClientType";
	private static final String API_CLIENT_DATA_ATTRIBUTE = "apiClientData";
	private static final String FLOW_FORMATTING_ATTRIBUTE = "flowFormatting";
	private static final String FLOW_MAIN_FLOW_ATTRIBUTE = "flowMainFlow";
	private static final String FLOW_PAGE_SPACE_ATTRIBUTE = "flowPageSpace";
	private static final String FLOW_NAME_ATTRIBUTE = "flowName";
	private static final String FLOW_FORMAT_REMOVE_OVERRIDES_ATTRIBUTE = "flowFormatRemoveOverrides";
	private static final String FLOW_FORMAT_REMOVE_PAGE_BREAKS_ATTRIBUTE = "flowFormatRemovePageBreaks";
	private static final String TEXT_EOL_IS_EOP_ATTRIBUTE = "textEolIsEop";
	private static final String TEXT_ENCODING_ATTRIBUTE = "textEncoding";
	private static final String TABLE_TAG_ATTRIBUTE = "tableTag";
	private static final String TABLE_IS_BY_ROW_ATTRIBUTE = "tableIsByRow";
	private static final String TABLE_NUM_COLS_ATTRIBUTE = "tableNumCols";
	private static final String TABLE_SEP_ATTRIBUTE = "tableSep";
	private static final String TABLE_NUM_SEP_ATTRIBUTE = "tableNumSep";
	private static final String TABLE_NUM_HDR_ROWS_ATTRIBUTE = "tableNumHdrRows";
	private static final String TABLE_HEADERS_EMPTY_ATTRIBUTE = "tableHeadersEmpty";
	private static final String TABLE_ENCODING_ATTRIBUTE = "tableEncoding";
	/**
	 * Type id returned by type() and given to every placeable created here.
	 */
	private static final String PLACEABLE_TYPE = "x-mifTextInset";
	/**
	 * Compiled once from buildRegexString when the class loads, and shared by every parse.
	 */
	private static final Pattern REGEX = Pattern.compile(buildRegexString());

	/**
	 * Set lazily by getInstance; the private constructor keeps other code from making more
	 * instances.
	 */
	private static TextInsetPlaceableType _textInsetPlaceableType;

	public static TextInsetPlaceableType getInstance()
	{
		// The first call creates the instance, and every later call returns that same object.
		if (_textInsetPlaceableType == null)
		{
			_textInsetPlaceableType = new TextInsetPlaceableType();
		}

		return _textInsetPlaceableType;
	}

	/**
	 * Builds ^<mifTextInset, then one optional group per attribute in the fixed order below, then
	 * />$. Each group is optional but the order is fixed, so a tag that omits attributes still
	 * matches. A tag with an attribute out of order, repeated or unknown fails as a whole, because
	 * nothing else may stand between the groups and />. This order must stay in step with the
	 * group numbers read in createTextInsetInfo and with the order in createPlaceableText.
	 */
	private static String buildRegexString()
	{
		final StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(CARRET_CHAR);
		stringBuilder.append(LESS_THAN_CHAR);
		stringBuilder.append(TAG_NAME);
		stringBuilder.append(createRegexAttribute(NAME_ATTRIBUTE));
		stringBuilder.append(createRegexAttribute(SRC_FILE_ATTRIBUTE));
		stringBuilder.append(createRegexAttribute(AUTO_UPDATE_ATTRIBUTE));
		stringBuilder.append(createRegexAttribute(LAST_UPDATE_SECONDS_ATTRIBUTE));
		stringBuilder.append(createRegexAttribute(LAST_UPDATE_MICROSECONDS_ATTRIBUTE));
		stringBuilder.append(createRegexAttribute(LOCKED_ATTRIBUTE));
		stringBuilder.append(createRegexAttribute(IMPORT_HINT_ATTRIBUTE));
		stringBuilder.append(createRegexAttribute(USER_STRING_ATTRIBUTE));
		stringBuilder.append(createRegexAttribute(API_CLIENT_NAME_ATTRIBUTE));
		stringBuilder.append(createRegexAttribute(API_CLIENT_SOURCE_ATTRIBUTE));
		stringBuilder.append(createRegexAttribute(API_CLIENT_TYPE_ATTRIBUTE));
		stringBuilder.append(createRegexAttribute(API_CLIENT_DATA_ATTRIBUTE));
		stringBuilder.append(createRegexAttribute(FLOW_FORMATTING_ATTRIBUTE));
		stringBuilder.append(createRegexAttribute(FLOW_MAIN_FLOW_ATTRIBUTE));
		stringBuilder.append(createRegexAttribute(FLOW_PAGE_SPACE_ATTRIBUTE));
		stringBuilder.append(createRegexAttribute(FLOW_NAME_ATTRIBUTE));
		stringBuilder.append(createRegexAttribute(FLOW_FORMAT_REMOVE_OVERRIDES_ATTRIBUTE));
		stringBuilder.append(createRegexAttribute(FLOW_FORMAT_REMOVE_PAGE_BREAKS_ATTRIBUTE));
		stringBuilder.append(createRegexAttribute(TEXT_EOL_IS_EOP_ATTRIBUTE));
		stringBuilder.append(createRegexAttribute(TEXT_ENCODING_ATTRIBUTE));
		stringBuilder.append(createRegexAttribute(TABLE_TAG_ATTRIBUTE));
		stringBuilder.append(createRegexAttribute(TABLE_IS_BY_ROW_ATTRIBUTE));
		stringBuilder.append(createRegexAttribute(TABLE_NUM_COLS_ATTRIBUTE));
		stringBuilder.append(createRegexAttribute(TABLE_SEP_ATTRIBUTE));
		stringBuilder.append(createRegexAttribute(TABLE_NUM_SEP_ATTRIBUTE));
		stringBuilder.append(createRegexAttribute(TABLE_NUM_HDR_ROWS_ATTRIBUTE));
		stringBuilder.append(createRegexAttribute(TABLE_HEADERS_EMPTY_ATTRIBUTE));
		stringBuilder.append(createRegexAttribute(TABLE_ENCODING_ATTRIBUTE));
		stringBuilder.append(SLASH_CHAR);
		stringBuilder.append(GREATER_THAN_CHAR);
		stringBuilder.append(DOLLAR_CHAR);
		return stringBuilder.toString();
	}

	private static String createRegexAttribute(String attributeName)
	{
		// The names passed in here are plain letters, so they need no regex quoting when
		// substituted into the template.
		return String.format(REGEX_ATTRIBUTE_FORMAT, attributeName);
	}

	/**
	 * Private so that getInstance is the only way to obtain an instance.
	 */
	private TextInsetPlaceableType()
	{
	}

	/**
	 * Always throws UnsupportedOperationException; inset placeables are built only from tag text
	 * or from a TextInsetInfo.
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
	 * Keeps the given text and closing type unchanged and attaches the parsed info. If the text
	 * does not match the pattern, the attached info is null rather than an empty object, so code
	 * that reads the info back must allow for null.
	 */
	@Override
	public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String text, String index)
	{
		final TextInsetPlaceable textInsetPlaceable = new TextInsetPlaceable(closingType, text, PlaceableTypeHolder.createInstance(PLACEABLE_TYPE), index);
		textInsetPlaceable.setTextInsetInfo(createTextInsetInfo(text));
		return textInsetPlaceable;
	}

	/**
	 * Builds the tag text from the info, so parsing that text back with createTextInsetInfo
	 * returns the same non-blank values.
	 */
	public TypedPlaceable createPlaceable(TextInsetInfo textInsetInfo, String index)
	{
		// The closing type is always STANDALONE here, which fits the self-closing text that
		// createPlaceableText writes.
		final TextInsetPlaceable textInsetPlaceable = new TextInsetPlaceable(PlaceableClosingType.STANDALONE, createPlaceableText(textInsetInfo), PlaceableTypeHolder.createInstance(PLACEABLE_TYPE), index);
		// The given info object itself is stored, so later changes to it are visible on the
		// placeable, while the text stays as it was built.
		textInsetPlaceable.setTextInsetInfo(textInsetInfo);
		return textInsetPlaceable;
	}

	@Override
	public String type()
	{
		return PLACEABLE_TYPE;
	}

	/**
	 * Writes the attributes in the pattern's order and skips blank ones. Example: an info with
	 * name Body and locked Yes and nothing else gives <mifTextInset name="Body" locked="Yes"/>,
	 * which parses back to group 2 = Body and group 12 = Yes, with every other group null.
	 */
	private String createPlaceableText(TextInsetInfo textInsetInfo)
	{
		final StringBuilder textBuilder = new StringBuilder();
		textBuilder.append(LESS_THAN_CHAR).append(TAG_NAME);
		textBuilder.append(createPlaceableTextAttribute(NAME_ATTRIBUTE, textInsetInfo.getName()));
		textBuilder.append(createPlaceableTextAttribute(SRC_FILE_ATTRIBUTE, textInsetInfo.getSrcFile()));
		textBuilder.append(createPlaceableTextAttribute(AUTO_UPDATE_ATTRIBUTE, textInsetInfo.getAutoUpdate()));
		textBuilder.append(createPlaceableTextAttribute(LAST_UPDATE_SECONDS_ATTRIBUTE, textInsetInfo.getLastUpdateSeconds()));
		textBuilder.append(createPlaceableTextAttribute(LAST_UPDATE_MICROSECONDS_ATTRIBUTE, textInsetInfo.getLastUpdateMicroseconds()));
		textBuilder.append(createPlaceableTextAttribute(LOCKED_ATTRIBUTE, textInsetInfo.getLocked()));
		textBuilder.append(createPlaceableTextAttribute(IMPORT_HINT_ATTRIBUTE, textInsetInfo.getImportHint()));
		textBuilder.append(createPlaceableTextAttribute(USER_STRING_ATTRIBUTE, textInsetInfo.getUserString()));
		textBuilder.append(createPlaceableTextAttribute(API_CLIENT_NAME_ATTRIBUTE, textInsetInfo.getApiClientName()));
		textBuilder.append(createPlaceableTextAttribute(API_CLIENT_SOURCE_ATTRIBUTE, textInsetInfo.getApiClientSource()));
		textBuilder.append(createPlaceableTextAttribute(API_CLIENT_TYPE_ATTRIBUTE, textInsetInfo.getApiClientType()));
		textBuilder.append(createPlaceableTextAttribute(API_CLIENT_DATA_ATTRIBUTE, textInsetInfo.getApiClientData()));
		textBuilder.append(createPlaceableTextAttribute(FLOW_FORMATTING_ATTRIBUTE, textInsetInfo.getFlowFormatting()));
		textBuilder.append(createPlaceableTextAttribute(FLOW_MAIN_FLOW_ATTRIBUTE, textInsetInfo.getFlowMainFlow()));
		textBuilder.append(createPlaceableTextAttribute(FLOW_PAGE_SPACE_ATTRIBUTE, textInsetInfo.getFlowPageSpace()));
		textBuilder.append(createPlaceableTextAttribute(FLOW_NAME_ATTRIBUTE, textInsetInfo.getFlowName()));
		textBuilder.append(createPlaceableTextAttribute(FLOW_FORMAT_REMOVE_OVERRIDES_ATTRIBUTE, textInsetInfo.getFlowFormatRemoveOverrides()));
		textBuilder.append(createPlaceableTextAttribute(FLOW_FORMAT_REMOVE_PAGE_BREAKS_ATTRIBUTE, textInsetInfo.getFlowFormatRemovePageBreaks()));
		textBuilder.append(createPlaceableTextAttribute(TEXT_EOL_IS_EOP_ATTRIBUTE, textInsetInfo.getTextEolIsEop()));
		textBuilder.append(createPlaceableTextAttribute(TEXT_ENCODING_ATTRIBUTE, textInsetInfo.getTextEncoding()));
		textBuilder.append(createPlaceableTextAttribute(TABLE_TAG_ATTRIBUTE, textInsetInfo.getTableTag()));
		textBuilder.append(createPlaceableTextAttribute(TABLE_IS_BY_ROW_ATTRIBUTE, textInsetInfo.getTableIsByRow()));
		textBuilder.append(createPlaceableTextAttribute(TABLE_NUM_COLS_ATTRIBUTE, textInsetInfo.getTableNumCols()));
		textBuilder.append(createPlaceableTextAttribute(TABLE_SEP_ATTRIBUTE, textInsetInfo.getTableSep()));
		textBuilder.append(createPlaceableTextAttribute(TABLE_NUM_SEP_ATTRIBUTE, textInsetInfo.getTableNumSep()));
		textBuilder.append(createPlaceableTextAttribute(TABLE_NUM_HDR_ROWS_ATTRIBUTE, textInsetInfo.getTableNumHdrRows()));
		textBuilder.append(createPlaceableTextAttribute(TABLE_HEADERS_EMPTY_ATTRIBUTE, textInsetInfo.getTableHeadersEmpty()));
		textBuilder.append(createPlaceableTextAttribute(TABLE_ENCODING_ATTRIBUTE, textInsetInfo.getTableEncoding()));
		// Ends with /> because the pattern requires that self-closing end; a tag ending in > alone
		// would not parse.
		textBuilder.append(SLASH_CHAR).append(GREATER_THAN_CHAR);
		return textBuilder.toString();
	}

	private String createPlaceableTextAttribute(String attributeName, String attributeValue)
	{
		// Null, empty and whitespace-only values are all left out, so after a round trip such a
		// value reads back as null, not as the original blank string.
		if (StringUtils.isNotBlank(attributeValue))
		{
			return String.format(PLACEABLE_ATTRIBUTE_FORMAT, attributeName, attributeValue);
		}

		return "";
	}

	/**
	 * Attribute n in pattern order has its value in group 2n. For example, name (1st) is group 2,
	 * locked (6th) is group 12 and tableEncoding (28th) is group 56. An attribute missing from the
	 * tag yields null, and one present with an empty value yields an empty string.
	 */
	private TextInsetInfo createTextInsetInfo(String placeableText)
	{
		TextInsetInfo textInsetInfo = null;
		final Matcher matcher = REGEX.matcher(placeableText);

		// The pattern is anchored at both ends, so find succeeds only when the whole text, apart
		// from a trailing line terminator, is one such tag; otherwise the method returns null.
		if (matcher.find())
		{
			textInsetInfo = new TextInsetInfo();
			textInsetInfo.setName(matcher.group(2));
			textInsetInfo.setSrcFile(matcher.group(4));
			textInsetInfo.setAutoUpdate(matcher.group(6));
			textInsetInfo.setLastUpdateSeconds(matcher.group(8));
			textInsetInfo.setLastUpdateMicroseconds(matcher.group(10));
			textInsetInfo.setLocked(matcher.group(12));
			textInsetInfo.setImportHint(matcher.group(14));
			textInsetInfo.setUserString(matcher.group(16));
			textInsetInfo.setApiClientName(matcher.group(18));
			textInsetInfo.setApiClientSource(matcher.group(20));
			textInsetInfo.setApiClientType(matcher.group(22));
			textInsetInfo.setApiClientData(matcher.group(24));
			textInsetInfo.setFlowFormatting(matcher.group(26));
			textInsetInfo.setFlowMainFlow(matcher.group(28));
			textInsetInfo.setFlowPageSpace(matcher.group(30));
			textInsetInfo.setFlowName(matcher.group(32));
			textInsetInfo.setFlowFormatRemoveOverrides(matcher.group(34));
			textInsetInfo.setFlowFormatRemovePageBreaks(matcher.group(36));
			textInsetInfo.setTextEolIsEop(matcher.group(38));
			textInsetInfo.setTextEncoding(matcher.group(40));
			textInsetInfo.setTableTag(matcher.group(42));
			textInsetInfo.setTableIsByRow(matcher.group(44));
			textInsetInfo.setTableNumCols(matcher.group(46));
			textInsetInfo.setTableSep(matcher.group(48));
			textInsetInfo.setTableNumSep(matcher.group(50));
			textInsetInfo.setTableNumHdrRows(matcher.group(52));
			textInsetInfo.setTableHeadersEmpty(matcher.group(54));
			textInsetInfo.setTableEncoding(matcher.group(56));
		}

		return textInsetInfo;
	}
}
