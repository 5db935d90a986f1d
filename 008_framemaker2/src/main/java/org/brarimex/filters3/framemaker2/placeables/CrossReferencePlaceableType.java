/*
 * Converts between cross-reference data and the self-closing text <mifCrossReference .../> that a
 * placeable carries, in both directions. createPlaceable(CrossReferenceInfo, String) writes the
 * text from an info object, and createPlaceable(type, text, name) parses text back through REGEX
 * into a new info object. Both attach the info to a STANDALONE CrossReferencePlaceable. The writer
 * and the pattern use one fixed attribute order, and the pattern matches only that order. A new
 * attribute must therefore go in at the same position in buildRegexString and createPlaceableText,
 * and get its group number in createCrossReferenceInfo.
 */
package org.brarimex.filters3.framemaker2.placeables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.framemaker2.MifUtils;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class CrossReferencePlaceableType implements PlaceableType {

    private static CrossReferencePlaceableType _crossReferencePlaceableType;

    /**
     * Creates the instance on the first call; later calls return that same object.
     */
    public static CrossReferencePlaceableType getInstance() {
        if (_crossReferencePlaceableType == null) {
            _crossReferencePlaceableType = new CrossReferencePlaceableType();
        }

        return _crossReferencePlaceableType;
    }

    /**
     * Produces an anchored pattern such as ^<mifCrossReference( name="([^"]*)")?(
     * lastUpdateSeconds="([^"]*)")?.../>$. Each attribute adds two groups, the whole ' name="..."'
     * and its value, so the values land in groups 2, 4, ... 22. Because of ^ and $, any other
     * shape fails find(), including attributes in a different order.
     */
    private static String buildRegexString() {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(CARRET_CHAR);
        stringBuilder.append(LESS_THAN_CHAR);
        stringBuilder.append(TAG_NAME);
        stringBuilder.append(createRegexAttribute(NAME_ATTRIBUTE));
        stringBuilder.append(createRegexAttribute(LAST_UPDATE_SECONDS_ATTRIBUTE));
        stringBuilder.append(createRegexAttribute(LAST_UPDATE_MICROSECONDS_ATTRIBUTE));
        stringBuilder.append(createRegexAttribute(LOCKED_ATTRIBUTE));
        stringBuilder.append(createRegexAttribute(SRC_TEXT_ATTRIBUTE));
        stringBuilder.append(createRegexAttribute(SRC_IS_ELEM_ATTRIBUTE));
        stringBuilder.append(createRegexAttribute(SRC_FILE_ATTRIBUTE));
        stringBuilder.append(createRegexAttribute(SRC_ELEM_NON_UNIQUE_ID_ATTRIBUTE));
        stringBuilder.append(createRegexAttribute(ALT_TEXT_ATTRIBUTE));
        stringBuilder.append(createRegexAttribute(API_CLIENT_NAME_ATTRIBUTE));
        stringBuilder.append(createRegexAttribute(API_CLIENT_TYPE_ATTRIBUTE));
        stringBuilder.append(SLASH_CHAR);
        stringBuilder.append(GREATER_THAN_CHAR);
        stringBuilder.append(DOLLAR_CHAR);

        return stringBuilder.toString();
    }

    private static String createRegexAttribute(String attributeName) {
        return String.format(REGEX_ATTRIBUTE_FORMAT, attributeName);
    }

    private CrossReferencePlaceableType() {

    }

    /**
     * The text is generated from the info and then the info is attached, so the new placeable
     * carries both. The index goes in the constructor slot that the text-based overload fills with
     * name.
     */
    public TypedPlaceable createPlaceable(CrossReferenceInfo crossReferenceInfo, String index) {
        CrossReferencePlaceable crossReferencePlaceable = new CrossReferencePlaceable(
                PlaceableClosingType.STANDALONE, createPlaceableText(crossReferenceInfo),
                PlaceableTypeHolder.createInstance(PLACEABLE_TYPE), index);
        crossReferencePlaceable.setCrossReferenceInfo(crossReferenceInfo);

        return crossReferencePlaceable;
    }

    /**
     * Content-only and name-only creation give no tag text to parse, so both overloads throw.
     */
    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType type, PlaceableContentBuilder.PlaceableContent content,
            String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType type, String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType type, String text, String name) {
        // The closing type argument is ignored and STANDALONE is always used. If the text does not
        // match REGEX, the placeable is still returned, but with a null info.
        CrossReferencePlaceable crossReferencePlaceable = new CrossReferencePlaceable(
                PlaceableClosingType.STANDALONE, text, PlaceableTypeHolder.createInstance(PLACEABLE_TYPE), name);
        crossReferencePlaceable.setCrossReferenceInfo(createCrossReferenceInfo(text));

        return crossReferencePlaceable;
    }

    @Override
    public String type() {
        return PLACEABLE_TYPE;
    }

    /**
     * Returns null when the text does not match. An absent attribute leaves its group null, so
     * '<mifCrossReference lastUpdateSeconds="12" locked="1"/>' sets only those two fields, with
     * "12" and "1". The seven fields run through MifUtils.unescapeDoubleQuotes are the same seven
     * that createPlaceableText escapes. lastUpdateSeconds, lastUpdateMicroseconds, locked and
     * srcIsElem are taken raw on both sides.
     */
    private CrossReferenceInfo createCrossReferenceInfo(String text) {
        Matcher matcher = REGEX.matcher(text);

        if (matcher.find()) {
            CrossReferenceInfo crossReferenceInfo = new CrossReferenceInfo();

            crossReferenceInfo.setName(MifUtils.unescapeDoubleQuotes(matcher.group(2)));
            crossReferenceInfo.setLastUpdateSeconds(matcher.group(4));
            crossReferenceInfo.setLastUpdateMicroseconds(matcher.group(6));
            crossReferenceInfo.setLocked(matcher.group(8));
            crossReferenceInfo.setSrcText(MifUtils.unescapeDoubleQuotes(matcher.group(10)));
            crossReferenceInfo.setSrcIsElem(matcher.group(12));
            crossReferenceInfo.setSrcFile(MifUtils.unescapeDoubleQuotes(matcher.group(14)));
            crossReferenceInfo.setSrcElemNonUniqueId(MifUtils.unescapeDoubleQuotes(matcher.group(16)));
            crossReferenceInfo.setAltText(MifUtils.unescapeDoubleQuotes(matcher.group(18)));
            crossReferenceInfo.setApiClientName(MifUtils.unescapeDoubleQuotes(matcher.group(20)));
            crossReferenceInfo.setApiClientType(MifUtils.unescapeDoubleQuotes(matcher.group(22)));

            return crossReferenceInfo;
        }

        return null;
    }

    /**
     * The output has no ^ or $ and follows the pattern's attribute order, so it can be fed back to
     * createPlaceable(type, text, name). Blank values are left out entirely, so a field that was
     * empty or whitespace comes back as null after a round trip.
     */
    private String createPlaceableText(CrossReferenceInfo crossReferenceInfo) {
        StringBuilder textBuilder = new StringBuilder();

        textBuilder.append(LESS_THAN_CHAR);
        textBuilder.append(TAG_NAME);
        textBuilder.append(createPlaceableTextAttribute(NAME_ATTRIBUTE,
                MifUtils.escapeDoubleQuotes(crossReferenceInfo.getName())));
        textBuilder.append(
                createPlaceableTextAttribute(LAST_UPDATE_SECONDS_ATTRIBUTE, crossReferenceInfo.getLastUpdateSeconds()));
        textBuilder.append(createPlaceableTextAttribute(LAST_UPDATE_MICROSECONDS_ATTRIBUTE,
                crossReferenceInfo.getLastUpdateMicroseconds()));
        textBuilder.append(createPlaceableTextAttribute(LOCKED_ATTRIBUTE, crossReferenceInfo.getLocked()));
        textBuilder.append(createPlaceableTextAttribute(SRC_TEXT_ATTRIBUTE,
                MifUtils.escapeDoubleQuotes(crossReferenceInfo.getSrcText())));
        textBuilder.append(createPlaceableTextAttribute(SRC_IS_ELEM_ATTRIBUTE, crossReferenceInfo.getSrcIsElem()));
        textBuilder.append(createPlaceableTextAttribute(SRC_FILE_ATTRIBUTE,
                MifUtils.escapeDoubleQuotes(crossReferenceInfo.getSrcFile())));
        textBuilder.append(createPlaceableTextAttribute(SRC_ELEM_NON_UNIQUE_ID_ATTRIBUTE,
                MifUtils.escapeDoubleQuotes(crossReferenceInfo.getSrcElemNonUniqueId())));
        textBuilder.append(
                createPlaceableTextAttribute(ALT_TEXT_ATTRIBUTE, MifUtils.escapeDoubleQuotes(crossReferenceInfo.getAltText())));
        textBuilder.append(createPlaceableTextAttribute(API_CLIENT_NAME_ATTRIBUTE,
                MifUtils.escapeDoubleQuotes(crossReferenceInfo.getApiClientName())));
        textBuilder.append(createPlaceableTextAttribute(API_CLIENT_TYPE_ATTRIBUTE,
                MifUtils.escapeDoubleQuotes(crossReferenceInfo.getApiClientType())));
        textBuilder.append(SLASH_CHAR);
        textBuilder.append(GREATER_THAN_CHAR);

        return textBuilder.toString();
    }

    /**
     * isNotBlank treats null, "" and whitespace-only values alike: each gives no attribute at all
     * rather than an empty name="".
     */
    private String createPlaceableTextAttribute(String attributeName, String attributeValue) {
        if (StringUtils.isNotBlank(attributeValue)) {
            return String.format(PLACEABLE_ATTRIBUTE_FORMAT, attributeName, attributeValue);
        }

        return "";
    }

    private static final String TAG_NAME = "mifCrossReference";

    /**
     * The "x-" prefixed tag name is both what type() reports and the type given to every
     * PlaceableTypeHolder this class creates.
     */
    private static final String PLACEABLE_TYPE = "x-" + TAG_NAME;

    /**
     * [^"]* stops at the first double quote, so a value can be matched only if it contains no raw
     * double quote.
     */
    private static final String REGEX_ATTRIBUTE_FORMAT = "( %s=\"([^\"]*)\")?";

    private static final String PLACEABLE_ATTRIBUTE_FORMAT = " %s=\"%s\"";

    /**
     * buildRegexString runs here, before the constants below are reached in source order. It still
     * sees their values because each is a compile-time constant String; a non-constant initializer
     * among them would still be null at this point.
     */
    private static final Pattern REGEX = Pattern.compile(buildRegexString());

    private static final String LESS_THAN_CHAR = "<";

    private static final String GREATER_THAN_CHAR = ">";

    private static final String CARRET_CHAR = "^";

    private static final String SLASH_CHAR = "/";

    private static final String DOLLAR_CHAR = "$";

    private static final String NAME_ATTRIBUTE = "name";

    private static final String LAST_UPDATE_SECONDS_ATTRIBUTE = "lastUpdateSeconds";

    private static final String LAST_UPDATE_MICROSECONDS_ATTRIBUTE = "lastUpdateMicroseconds";

    private static final String LOCKED_ATTRIBUTE = "locked";

    private static final String SRC_TEXT_ATTRIBUTE = "srcText";

    private static final String SRC_IS_ELEM_ATTRIBUTE = "srcIsElem";

    private static final String SRC_FILE_ATTRIBUTE = "srcFile";

    private static final String SRC_ELEM_NON_UNIQUE_ID_ATTRIBUTE = "srcElemNonUniqueId";

    private static final String ALT_TEXT_ATTRIBUTE = "altText";

    private static final String API_CLIENT_NAME_ATTRIBUTE = "apiClientName";

    private static final String API_CLIENT_TYPE_ATTRIBUTE = "apiClientType";
}
