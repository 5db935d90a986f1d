/*
 * Converts between a FontPropertiesInfo and a one-line self-closing <fontProperties .../> tag, in
 * both directions, and wraps the result in a FontPropertiesPlaceable of type x-fontProperties.
 * createPlaceable(FontPropertiesInfo, id) renders the text from the info's 23 values with
 * createPlaceableText. createPlaceable(closingType, text, id) parses text back into a new info
 * through REGEX. Both directions depend on one fixed attribute order, so the text builder, the
 * pattern builder and the group indexes in createFontPropertiesInfo must be changed together. One
 * shared instance comes from getInstance, and two of the interface's factory methods throw
 * UnsupportedOperationException.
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

public class FontPropertiesPlaceableType implements PlaceableType {

    /**
     * Element name used both when writing the tag and when building the pattern, so the two always
     * agree on it.
     */
    private static final String TAG_NAME = "fontProperties";

    /**
     * Each attribute is an optional group holding a nested capture group. That gives two groups
     * per attribute, so the value of the n-th attribute (counting from 1) is group 2n. A value
     * ends at the first double quote that is followed by another attribute or by the tag end.
     */
    private static final String REGEX_ATTRIBUTE_FORMAT = "( %s=\"((?:[^\"]|\"(?! \\w+=\"|/>$))*+)\")?";

    /**
     * Writes one attribute with its leading space: for example, name size and value 12pt give `
     * size="12pt"`. That leading space is what each optional group in the pattern expects before
     * the attribute name.
     */
    private static final String PLACEABLE_ATTRIBUTE_FORMAT = " %s=\"%s\"";

    private static final String LESS_THAN_CHAR = "<";

    private static final String GREATER_THAN_CHAR = ">";

    /**
     * The ^ and $ anchors make the pattern accept only text that is exactly one tag, so any
     * character before or after the tag makes the parse fail.
     */
    private static final String CARRET_CHAR = "^";

    private static final String SLASH_CHAR = "/";

    private static final String DOLLAR_CHAR = "$";

    /**
     * Attribute names, in the order in which both the pattern builder and the text builder use
     * them. This order fixes the capture group numbers read in createFontPropertiesInfo.
     */
    private static final String TAG_ATTRIBUTE = "tag";

    private static final String FAMILY_ATTRIBUTE = "family";

    private static final String VAR_ATTRIBUTE = "var";

    private static final String POST_SCRIPT_NAME_ATTRIBUTE = "postScriptName";

    private static final String PLATFORM_NAME_ATTRIBUTE = "platformName";

    private static final String LANGUAGE_ATTRIBUTE = "language";

    private static final String ENCODING_ATTRIBUTE = "encoding";

    private static final String SIZE_ATTRIBUTE = "size";

    private static final String COLOR_ATTRIBUTE = "color";

    private static final String SEPARATION_ATTRIBUTE = "separation";

    private static final String STRETCH_ATTRIBUTE = "stretch";

    private static final String BACKGROUND_COLOR_ATTRIBUTE = "backgroundColor";

    private static final String OVERLINE_ATTRIBUTE = "overline";

    private static final String CHANGE_BAR_ATTRIBUTE = "changeBar";

    private static final String OUTLINE_ATTRIBUTE = "outline";

    private static final String SHADOW_ATTRIBUTE = "shadow";

    private static final String PAIR_KERN_ATTRIBUTE = "pairKern";

    private static final String CASE_ATTRIBUTE = "case";

    private static final String DX_ATTRIBUTE = "dX";

    private static final String DY_ATTRIBUTE = "dY";

    private static final String DW_ATTRIBUTE = "dW";

    private static final String TSUME_ATTRIBUTE = "tsume";

    private static final String LOCKED_ATTRIBUTE = "locked";

    /**
     * Type string given to every placeable created here and also returned by type().
     */
    private static final String PLACEABLE_TYPE = "x-fontProperties";

    /**
     * Compiled once when the class loads and reused for every parse.
     */
    private static final Pattern REGEX = Pattern.compile(buildRegexString());

    private static FontPropertiesPlaceableType _fontPropertiesPlaceableType;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static FontPropertiesPlaceableType getInstance() {
        if (_fontPropertiesPlaceableType == null) {
            _fontPropertiesPlaceableType = new FontPropertiesPlaceableType();
        }
        return _fontPropertiesPlaceableType;
    }

    /**
     * Builds ^<fontProperties, then one optional group per attribute in the fixed order, then />$.
     * For example, <fontProperties family="Arial" size="12pt"/> matches with the tag group
     * skipped, family in group 4 and size in group 16. If the same attributes are written in
     * another order, the anchored pattern cannot reach />$, so the parse fails.
     */
    private static String buildRegexString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(CARRET_CHAR);
        stringBuilder.append(LESS_THAN_CHAR);
        stringBuilder.append(TAG_NAME);
        stringBuilder.append(createRegexAttribute(TAG_ATTRIBUTE));
        stringBuilder.append(createRegexAttribute(FAMILY_ATTRIBUTE));
        stringBuilder.append(createRegexAttribute(VAR_ATTRIBUTE));
        stringBuilder.append(createRegexAttribute(POST_SCRIPT_NAME_ATTRIBUTE));
        stringBuilder.append(createRegexAttribute(PLATFORM_NAME_ATTRIBUTE));
        stringBuilder.append(createRegexAttribute(LANGUAGE_ATTRIBUTE));
        stringBuilder.append(createRegexAttribute(ENCODING_ATTRIBUTE));
        stringBuilder.append(createRegexAttribute(SIZE_ATTRIBUTE));
        stringBuilder.append(createRegexAttribute(COLOR_ATTRIBUTE));
        stringBuilder.append(createRegexAttribute(SEPARATION_ATTRIBUTE));
        stringBuilder.append(createRegexAttribute(STRETCH_ATTRIBUTE));
        stringBuilder.append(createRegexAttribute(BACKGROUND_COLOR_ATTRIBUTE));
        stringBuilder.append(createRegexAttribute(OVERLINE_ATTRIBUTE));
        stringBuilder.append(createRegexAttribute(CHANGE_BAR_ATTRIBUTE));
        stringBuilder.append(createRegexAttribute(OUTLINE_ATTRIBUTE));
        stringBuilder.append(createRegexAttribute(SHADOW_ATTRIBUTE));
        stringBuilder.append(createRegexAttribute(PAIR_KERN_ATTRIBUTE));
        stringBuilder.append(createRegexAttribute(CASE_ATTRIBUTE));
        stringBuilder.append(createRegexAttribute(DX_ATTRIBUTE));
        stringBuilder.append(createRegexAttribute(DY_ATTRIBUTE));
        stringBuilder.append(createRegexAttribute(DW_ATTRIBUTE));
        stringBuilder.append(createRegexAttribute(TSUME_ATTRIBUTE));
        stringBuilder.append(createRegexAttribute(LOCKED_ATTRIBUTE));
        // No space before />, which matches what createPlaceableText writes.
        stringBuilder.append(SLASH_CHAR);
        stringBuilder.append(GREATER_THAN_CHAR);
        stringBuilder.append(DOLLAR_CHAR);

        return stringBuilder.toString();
    }

    /**
     * Attribute names here are plain letters, so none of them needs regex escaping.
     */
    private static String createRegexAttribute(String attributeName) {
        return String.format(REGEX_ATTRIBUTE_FORMAT, attributeName);
    }

    /**
     * Private so that instances come only from getInstance.
     */
    private FontPropertiesPlaceableType() {

    }

    /**
     * Renders the text from the info and passes the same info to the placeable, so the text and
     * the info start out describing the same values. The placeable is always STANDALONE. Blank
     * values stay in the info but are left out of the text.
     */
    public TypedPlaceable createPlaceable(FontPropertiesInfo fontPropertiesInfo,
            String id) {
        FontPropertiesPlaceable fontPropertiesPlaceable = new FontPropertiesPlaceable(
                PlaceableClosingType.STANDALONE, createPlaceableText(fontPropertiesInfo),
                PlaceableTypeHolder.createInstance(PLACEABLE_TYPE), id);
        fontPropertiesPlaceable.setFontPropertiesInfo(fontPropertiesInfo);

        return fontPropertiesPlaceable;
    }

    /**
     * Not supported: a font-properties placeable is built only from tag text or from a
     * FontPropertiesInfo.
     */
    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            PlaceableContentBuilder.PlaceableContent placeableContent, String id) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported, for the same reason as the PlaceableContent variant.
     */
    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String id) {
        throw new UnsupportedOperationException();
    }

    /**
     * Keeps closingType and text exactly as given and parses the text into a new info. When the
     * text is not one tag with attributes in the expected order, the info set on the placeable is
     * null.
     */
    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            String text, String id) {
        FontPropertiesPlaceable fontPropertiesPlaceable = new FontPropertiesPlaceable(
                closingType, text, PlaceableTypeHolder.createInstance(PLACEABLE_TYPE),
                id);
        fontPropertiesPlaceable.setFontPropertiesInfo(createFontPropertiesInfo(text));

        return fontPropertiesPlaceable;
    }

    @Override
    public String type() {
        return PLACEABLE_TYPE;
    }

    /**
     * Returns null when REGEX does not match. Otherwise every setter is called, and each attribute
     * missing from the text gets null from its skipped group. Indexes follow the 2n rule: locked,
     * the 23rd attribute, is group 46.
     */
    private FontPropertiesInfo createFontPropertiesInfo(String placeableText) {
        FontPropertiesInfo fontPropertiesInfo = null;
        Matcher matcher = REGEX.matcher(placeableText);

        // Because the pattern is anchored, find() succeeds only when the whole text is the tag.
        if (matcher.find()) {
            fontPropertiesInfo = new FontPropertiesInfo();
            fontPropertiesInfo.setTag(matcher.group(2));
            fontPropertiesInfo.setFamily(matcher.group(4));
            fontPropertiesInfo.setVar(matcher.group(6));
            fontPropertiesInfo.setPostScriptName(matcher.group(8));
            fontPropertiesInfo.setPlatformName(matcher.group(10));
            fontPropertiesInfo.setLanguage(matcher.group(12));
            fontPropertiesInfo.setEncoding(matcher.group(14));
            fontPropertiesInfo.setSize(matcher.group(16));
            fontPropertiesInfo.setColor(matcher.group(18));
            fontPropertiesInfo.setSeparation(matcher.group(20));
            fontPropertiesInfo.setStretch(matcher.group(22));
            fontPropertiesInfo.setBackgroundColor(matcher.group(24));
            fontPropertiesInfo.setOverline(matcher.group(26));
            fontPropertiesInfo.setChangeBar(matcher.group(28));
            fontPropertiesInfo.setOutline(matcher.group(30));
            fontPropertiesInfo.setShadow(matcher.group(32));
            fontPropertiesInfo.setPairKern(matcher.group(34));
            fontPropertiesInfo.setCase(matcher.group(36));
            fontPropertiesInfo.setdX(matcher.group(38));
            fontPropertiesInfo.setdY(matcher.group(40));
            fontPropertiesInfo.setdW(matcher.group(42));
            fontPropertiesInfo.setTsume(matcher.group(44));
            fontPropertiesInfo.setLocked(matcher.group(46));
        }

        return fontPropertiesInfo;
    }

    /**
     * Writes attributes in the same order as buildRegexString so that the result parses back. For
     * example, an info holding only family Arial and size 12pt gives <fontProperties
     * family="Arial" size="12pt"/>.
     */
    private String createPlaceableText(FontPropertiesInfo fontPropertiesInfo) {
        StringBuilder textBuilder = new StringBuilder();
        textBuilder.append(LESS_THAN_CHAR);
        textBuilder.append(TAG_NAME);
        textBuilder.append(createPlaceableTextAttribute(TAG_ATTRIBUTE,
                fontPropertiesInfo.getTag()));
        textBuilder.append(createPlaceableTextAttribute(FAMILY_ATTRIBUTE,
                fontPropertiesInfo.getFamily()));
        textBuilder.append(createPlaceableTextAttribute(VAR_ATTRIBUTE,
                fontPropertiesInfo.getVar()));
        textBuilder.append(createPlaceableTextAttribute(POST_SCRIPT_NAME_ATTRIBUTE,
                fontPropertiesInfo.getPostScriptName()));
        textBuilder.append(createPlaceableTextAttribute(PLATFORM_NAME_ATTRIBUTE,
                fontPropertiesInfo.getPlatformName()));
        textBuilder.append(createPlaceableTextAttribute(LANGUAGE_ATTRIBUTE,
                fontPropertiesInfo.getLanguage()));
        textBuilder.append(createPlaceableTextAttribute(ENCODING_ATTRIBUTE,
                fontPropertiesInfo.getEncoding()));
        textBuilder.append(createPlaceableTextAttribute(SIZE_ATTRIBUTE,
                fontPropertiesInfo.getSize()));
        textBuilder.append(createPlaceableTextAttribute(COLOR_ATTRIBUTE,
                fontPropertiesInfo.getColor()));
        textBuilder.append(createPlaceableTextAttribute(SEPARATION_ATTRIBUTE,
                fontPropertiesInfo.getSeparation()));
        textBuilder.append(createPlaceableTextAttribute(STRETCH_ATTRIBUTE,
                fontPropertiesInfo.getStretch()));
        textBuilder.append(createPlaceableTextAttribute(BACKGROUND_COLOR_ATTRIBUTE,
                fontPropertiesInfo.getBackgroundColor()));
        textBuilder.append(createPlaceableTextAttribute(OVERLINE_ATTRIBUTE,
                fontPropertiesInfo.getOverline()));
        textBuilder.append(createPlaceableTextAttribute(CHANGE_BAR_ATTRIBUTE,
                fontPropertiesInfo.getChangeBar()));
        textBuilder.append(createPlaceableTextAttribute(OUTLINE_ATTRIBUTE,
                fontPropertiesInfo.getOutline()));
        textBuilder.append(createPlaceableTextAttribute(SHADOW_ATTRIBUTE,
                fontPropertiesInfo.getShadow()));
        textBuilder.append(createPlaceableTextAttribute(PAIR_KERN_ATTRIBUTE,
                fontPropertiesInfo.getPairKern()));
        textBuilder.append(createPlaceableTextAttribute(CASE_ATTRIBUTE,
                fontPropertiesInfo.getCase()));
        textBuilder.append(createPlaceableTextAttribute(DX_ATTRIBUTE,
                fontPropertiesInfo.getdX()));
        textBuilder.append(createPlaceableTextAttribute(DY_ATTRIBUTE,
                fontPropertiesInfo.getdY()));
        textBuilder.append(createPlaceableTextAttribute(DW_ATTRIBUTE,
                fontPropertiesInfo.getdW()));
        textBuilder.append(createPlaceableTextAttribute(TSUME_ATTRIBUTE,
                fontPropertiesInfo.getTsume()));
        textBuilder.append(createPlaceableTextAttribute(LOCKED_ATTRIBUTE,
                fontPropertiesInfo.getLocked()));
        textBuilder.append(SLASH_CHAR);
        textBuilder.append(GREATER_THAN_CHAR);

        return textBuilder.toString();
    }

    /**
     * Omits null, empty and whitespace-only values. Values are inserted as-is; REGEX also reads
     * back a value containing '"'.
     */
    private String createPlaceableTextAttribute(String attributeName,
            String attributeValue) {
        // A blank value such as two spaces is dropped here, so after a round trip that attribute
        // reads back as null, not as the blank string.
        if (StringUtils.isNotBlank(attributeValue)) {
            return String.format(PLACEABLE_ATTRIBUTE_FORMAT, attributeName,
                    attributeValue);
        }

        // The empty string adds nothing to the text, so the matching optional group is skipped
        // when the text is parsed.
        return StringUtils.EMPTY;
    }
}
