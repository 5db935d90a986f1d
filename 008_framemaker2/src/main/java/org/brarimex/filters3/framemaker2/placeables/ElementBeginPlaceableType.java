/*
 * Converts between ElementBeginInfo and the self-closing text <mifElementBegin .../> carried by an
 * ElementBeginPlaceable. createPlaceable(ElementBeginInfo, String) writes the text from the info.
 * createPlaceable(type, text, name) matches the text against REGEX and rebuilds the info, with
 * createNamespace and createAttributesList splitting the two compound values. A namespace is
 * flattened to "prefix:path" pairs and element attributes to "name:value:value" entries, with ";"
 * between them. The writer and the pattern must keep the same attribute order, because the pattern
 * accepts no other.
 */
package org.brarimex.filters3.framemaker2.placeables;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.framemaker2.elements.ElementAttribute;
import org.brarimex.filters3.framemaker2.elements.ElementNamespace;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class ElementBeginPlaceableType implements PlaceableType {

    /**
     * The text is generated from the info and then the info itself is attached, so the placeable
     * starts with both in agreement.
     */
    public TypedPlaceable createPlaceable(ElementBeginInfo elementBeginInfo, String name) {
        ElementBeginPlaceable elementBeginPlaceable = new ElementBeginPlaceable(PlaceableClosingType.STANDALONE,
                createPlaceableText(elementBeginInfo), PlaceableTypeHolder.createInstance(PLACEABLE_TYPE), name);
        elementBeginPlaceable.setElementInfo(elementBeginInfo);

        return elementBeginPlaceable;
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

    /**
     * The closing type argument is ignored and STANDALONE is always used. If the text does not
     * match REGEX, the placeable is still returned, but with a null info.
     */
    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType type, String text, String name) {
        ElementBeginPlaceable elementBeginPlaceable = new ElementBeginPlaceable(PlaceableClosingType.STANDALONE, text,
                PlaceableTypeHolder.createInstance(PLACEABLE_TYPE), name);
        elementBeginPlaceable.setElementInfo(createElementBeginInfo(text));

        return elementBeginPlaceable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String type() {
        return PLACEABLE_TYPE;
    }

    /**
     * Splits entries on ";" and each entry on ":"; the first part is the name and the rest are its
     * values, so "lang:en;id:a:b" gives lang [en] and id [a, b]. A blank string gives an empty
     * list. String.split drops trailing empty parts, so "id:" yields an attribute with no values.
     * Names or values containing ":" or ";" do not come back as they went in.
     */
    private List<ElementAttribute> createAttributesList(String attrString) {
        List<ElementAttribute> attributes = new ArrayList<>();

        if (StringUtils.isNotBlank(attrString)) {
            String[] attrArray = attrString.split(PAIR_SEPARATOR);

            for (String attr : attrArray) {
                ElementAttribute elementAttribute = new ElementAttribute();
                String[] pairArray = attr.split(VALUE_SEPARATOR);

                elementAttribute.setName(pairArray[0]);

                for (int i = 1; i < pairArray.length; i++) {
                    elementAttribute.addValue(pairArray[i]);
                }

                attributes.add(elementAttribute);
            }
        }

        return attributes;
    }

    /**
     * Inverse of createAttributesList: the first attribute has no leading ";" and each later one
     * is prefixed with it, so lang [en] and id [a, b] give "lang:en;id:a:b". Every attribute must
     * have at least one value, because get(0) on its values is read unconditionally and throws on
     * an empty list. An empty attribute list gives "", which createPlaceableTextAttribute then
     * omits.
     */
    private String createElementAttributesText(List<ElementAttribute> attributes) {
        if (!attributes.isEmpty()) {
            StringBuilder attrBuilder = new StringBuilder();
            ElementAttribute elementAttribute = attributes.get(0);

            // Append the first attribute's name and value
            attrBuilder.append(elementAttribute.getName()).append(VALUE_SEPARATOR);

            List<String> attrValues = elementAttribute.getValues();

            attrBuilder.append(attrValues.get(0));

            for (int i = 1; i < attrValues.size(); i++) {
                attrBuilder.append(VALUE_SEPARATOR).append(attrValues.get(i));
            }

            for (int i = 1; i < attributes.size(); i++) {
                attrBuilder.append(PAIR_SEPARATOR);

                elementAttribute = attributes.get(i);

                attrBuilder.append(elementAttribute.getName()).append(VALUE_SEPARATOR);

                attrValues = elementAttribute.getValues();

                attrBuilder.append(attrValues.get(0));

                for (int j = 1; j < attrValues.size(); j++) {
                    attrBuilder.append(VALUE_SEPARATOR).append(attrValues.get(j));
                }
            }

            return attrBuilder.toString();
        }

        return StringUtils.EMPTY;
    }

    /**
     * Returns null when the text does not match. Values are in the even groups 2 to 20, one per
     * attribute in pattern order. A missing attribute gives a null group: the field stays null,
     * createNamespace returns null, or the attribute list stays empty. Values are stored exactly
     * as matched, with no unescaping.
     */
    private ElementBeginInfo createElementBeginInfo(String text) {
        Matcher matcher = REGEX.matcher(text);
        ElementBeginInfo elementBeginInfo = null;

        if (matcher.find()) {
            elementBeginInfo = new ElementBeginInfo();

            elementBeginInfo.setReferenced(matcher.group(2));
            elementBeginInfo.setTag(matcher.group(4));
            elementBeginInfo.setCollapsed(matcher.group(6));
            elementBeginInfo.setSpecialCase(matcher.group(8));
            elementBeginInfo.setNamespace(createNamespace(matcher.group(10)));
            elementBeginInfo.setBannerTextProcessed(matcher.group(12));
            elementBeginInfo.setAttributeDisplay(matcher.group(14));
            elementBeginInfo.setDirection(matcher.group(16));

            List<ElementAttribute> attrList = createAttributesList(matcher.group(18));
            elementBeginInfo.addAllAttributes(attrList);

            elementBeginInfo.setUserString(matcher.group(20));
        }

        return elementBeginInfo;
    }

    /**
     * Joins the pairs as "prefix:path" separated by ";", so prefixes [a, b] and paths [x, y] give
     * "a:x;b:y". Both lists must be non-empty, since index 0 is read unconditionally. paths must
     * have at least as many entries as prefixes, since it is read at every prefix index. A null
     * namespace gives "", so the attribute is left out.
     */
    private String createElementNamespaceText(ElementNamespace namespace) {
        if (namespace != null) {
            List<String> prefixes = namespace.getPrefixes();
            List<String> paths = namespace.getPaths();

            StringBuilder nsBuilder = new StringBuilder();
            nsBuilder.append(prefixes.get(0)).append(VALUE_SEPARATOR).append(paths.get(0));

            for (int i = 1; i < prefixes.size(); i++) {
                nsBuilder.append(PAIR_SEPARATOR)
                        .append(prefixes.get(i))
                        .append(VALUE_SEPARATOR)
                        .append(paths.get(i));
            }

            return nsBuilder.toString();
        }

        return StringUtils.EMPTY;
    }

    /**
     * Parses "p:path;q:path2" into parallel prefix and path lists. Each item must contain ":", or
     * namTabArr[1] throws. Only the first ":" separates prefix from path, so a path may contain ":".
     */
    private ElementNamespace createNamespace(String nsString) {
        if (StringUtils.isNotBlank(nsString)) {
            ElementNamespace namespace = new ElementNamespace();

            String[] namespaceArray = nsString.split(PAIR_SEPARATOR);
            
            for (String namespaceItem : namespaceArray) {
                String[] namTabArr = namespaceItem.split(VALUE_SEPARATOR, 2);
                namespace.addToPrefixes(namTabArr[0]);
                namespace.addToPaths(namTabArr[1]);
            }

            return namespace;
        }

        // A blank or absent value gives null, the same state that createElementNamespaceText
        // writes as an omitted attribute.
        return null;
    }

    /**
     * Attributes are written in the order buildRegexString expects, and values go in as they are,
     * without escaping. For example, tag "Para" and direction "ltr" with everything else blank or
     * empty give '<mifElementBegin tag="Para" direction="ltr"/>'.
     */
    private String createPlaceableText(ElementBeginInfo elementBeginInfo) {
        StringBuilder textBuilder = new StringBuilder();

        textBuilder.append(LESS_THAN_CHAR);
        textBuilder.append(TAG_NAME);
        textBuilder.append(
                createPlaceableTextAttribute(REFERENCED_ATTRIBUTE, elementBeginInfo.getReferenced()));
        textBuilder.append(createPlaceableTextAttribute(TAG_ATTRIBUTE, elementBeginInfo.getTag()));
        textBuilder.append(
                createPlaceableTextAttribute(COLLAPSED_ATTRIBUTE, elementBeginInfo.getCollapsed()));
        textBuilder.append(createPlaceableTextAttribute(SPECIAL_CASE_ATTRIBUTE,
                elementBeginInfo.getSpecialCase()));
        textBuilder.append(createPlaceableTextAttribute(NAMESPACE_ATTRIBUTE,
                createElementNamespaceText(elementBeginInfo.getNamespace())));
        textBuilder.append(createPlaceableTextAttribute(BANNER_TEXT_PROCESSED_ATTRIBUTE,
                elementBeginInfo.getBannerTextProcessed()));
        textBuilder.append(createPlaceableTextAttribute(ATTRIBUTE_DISPLAY_ATTRIBUTE,
                elementBeginInfo.getAttributeDisplay()));
        textBuilder.append(
                createPlaceableTextAttribute(DIRECTION_ATTRIBUTE, elementBeginInfo.getDirection()));
        textBuilder.append(createPlaceableTextAttribute(ATTRIBUTES_ATTRIBUTE,
                createElementAttributesText(elementBeginInfo.getAttributes())));
        textBuilder.append(createPlaceableTextAttribute(USER_STRING_ATTRIBUTE,
                elementBeginInfo.getUserString()));
        textBuilder.append(SLASH_CHAR);
        textBuilder.append(GREATER_THAN_CHAR);

        return textBuilder.toString();
    }

    /**
     * Null, empty and whitespace-only values all produce no attribute, which the optional groups
     * in REGEX accept.
     */
    private String createPlaceableTextAttribute(String attributeName, String attributeValue) {
        if (StringUtils.isNotBlank(attributeValue)) {
            return String.format(PLACEABLE_ATTRIBUTE_FORMAT, attributeName, attributeValue);
        }

        return StringUtils.EMPTY;
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static ElementBeginPlaceableType getInstance() {
        if (_elementBeginPlaceableType == null) {
            _elementBeginPlaceableType = new ElementBeginPlaceableType();
        }

        return _elementBeginPlaceableType;
    }

    /**
     * Builds ^<mifElementBegin, then ten optional attribute groups in a fixed order, then />$. The
     * anchors require the whole text to be this one tag, and an attribute out of order makes the
     * match fail.
     */
    private static String buildRegexString() {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(CARRET_CHAR);
        stringBuilder.append(LESS_THAN_CHAR);
        stringBuilder.append(TAG_NAME);
        stringBuilder.append(createRegexAttribute(REFERENCED_ATTRIBUTE));
        stringBuilder.append(createRegexAttribute(TAG_ATTRIBUTE));
        stringBuilder.append(createRegexAttribute(COLLAPSED_ATTRIBUTE));
        stringBuilder.append(createRegexAttribute(SPECIAL_CASE_ATTRIBUTE));
        stringBuilder.append(createRegexAttribute(NAMESPACE_ATTRIBUTE));
        stringBuilder.append(createRegexAttribute(BANNER_TEXT_PROCESSED_ATTRIBUTE));
        stringBuilder.append(createRegexAttribute(ATTRIBUTE_DISPLAY_ATTRIBUTE));
        stringBuilder.append(createRegexAttribute(DIRECTION_ATTRIBUTE));
        stringBuilder.append(createRegexAttribute(ATTRIBUTES_ATTRIBUTE));
        stringBuilder.append(createRegexAttribute(USER_STRING_ATTRIBUTE));
        stringBuilder.append(SLASH_CHAR);
        stringBuilder.append(GREATER_THAN_CHAR);
        stringBuilder.append(DOLLAR_CHAR);

        return stringBuilder.toString();
    }

    /**
     * The attribute name goes into the pattern unquoted; every name used consists only of letters.
     */
    private static String createRegexAttribute(String attributeName) {
        return String.format(REGEX_ATTRIBUTE_FORMAT, attributeName);
    }

    private ElementBeginPlaceableType() {
        super();
    }

    private static final String TAG_NAME = "mifElementBegin";

    private static final String PLACEABLE_TYPE = "x-" + TAG_NAME;

    /**
     * A value ends at the first double quote that is followed by another attribute or by the tag
     * end, so a value may hold double quotes itself.
     */
    private static final String REGEX_ATTRIBUTE_FORMAT = "( %s=\"((?:[^\"]|\"(?! \\w+=\"|/>$))*+)\")?";

    private static final String PLACEABLE_ATTRIBUTE_FORMAT = " %s=\"%s\"";

    /**
     * split() reads this and VALUE_SEPARATOR as regexes; ";" and ":" have no special meaning
     * there, so each splits on the literal character.
     */
    private static final String PAIR_SEPARATOR = ";";

    private static final String VALUE_SEPARATOR = ":";

    private static final String LESS_THAN_CHAR = "<";

    private static final String GREATER_THAN_CHAR = ">";

    private static final String CARRET_CHAR = "^";

    private static final String SLASH_CHAR = "/";

    private static final String DOLLAR_CHAR = "$";

    private static final String REFERENCED_ATTRIBUTE = "referenced";

    private static final String TAG_ATTRIBUTE = "tag";

    private static final String COLLAPSED_ATTRIBUTE = "collapsed";

    private static final String SPECIAL_CASE_ATTRIBUTE = "specialCase";

    private static final String NAMESPACE_ATTRIBUTE = "namespace";

    private static final String BANNER_TEXT_PROCESSED_ATTRIBUTE = "bannerTextProcessed";

    private static final String ATTRIBUTE_DISPLAY_ATTRIBUTE = "attributeDisplay";

    private static final String DIRECTION_ATTRIBUTE = "direction";

    private static final String ATTRIBUTES_ATTRIBUTE = "attributes";

    private static final String USER_STRING_ATTRIBUTE = "userString";

    /**
     * Each attribute adds exactly two capturing groups, the optional outer one and the value; the
     * (?:...) and the lookahead add none, which keeps the values at the even numbers read by
     * createElementBeginInfo. The possessive *+ means that once a value has stopped at a closing
     * quote, the engine does not backtrack into it.
     */
    private static final Pattern REGEX = Pattern.compile(buildRegexString());

    private static ElementBeginPlaceableType _elementBeginPlaceableType;
}
