/*
 * Converts between EquationInfo and marker text of the form <equation content="..."
 * position="N"/>. Building from an EquationInfo XML-escapes the content into the attribute.
 * Building from marker text runs the closing-type check, matches the regex and XML-unescapes the
 * content, so content survives a round trip through the marker. Unlike the other marker types,
 * this is a class with a no-argument factory rather than an enum constant.
 */
package org.brarimex.filters3.msoffice.word;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableUtils;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class EquationPlaceableType implements PlaceableType {
    public static final String EQUATION_PLACEABLE_TYPE = "x-equation";
    /**
     * Group 1 is greedy, so it backtracks to the last position attribute before the end. Escaped
     * content holds no raw double quote, so the attribute boundary stays unambiguous.
     */
    private static final Pattern EQUATION_PLACEABLE_REGEX = Pattern
            .compile("^<equation content=\"(.*)\" position=\"(\\d+)\"/>$");
    private static final String EQUATION_PLACEABLE_VALUE = "<equation content=\"%s\" position=\"%d\"/>";

    public static EquationPlaceableType createInstance() {
        return new EquationPlaceableType();
    }

    /**
     * Content a<b at position 2 yields <equation content="a&lt;b" position="2"/>. The given
     * EquationInfo is stored as is, and the closing type is used without the PlaceableUtils check
     * that the text overload applies.
     */
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            EquationInfo equationInfo, String originalText) {
        String placeableText = getPlaceableText(equationInfo);

        EquationPlaceable equationPlaceable = new EquationPlaceable(closingType,
                placeableText, originalText);
        equationPlaceable.setEquationInfo(equationInfo);

        return equationPlaceable;
    }

    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            PlaceableContentBuilder.PlaceableContent placeableContent, String originalText) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            String originalText) {
        throw new UnsupportedOperationException();
    }

    /**
     * Construction, including the closing-type check, happens before parsing, so a rejected
     * closing type fails before the regex runs.
     */
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            String placeableText, String originalText) {
        EquationPlaceable equationPlaceable = createEquationPlaceable(
                closingType, placeableText, originalText);

        EquationInfo equationInfo = getEquationInfo(placeableText);
        equationPlaceable.setEquationInfo(equationInfo);

        return equationPlaceable;
    }

    public String type() {
        return EQUATION_PLACEABLE_TYPE;
    }

    private EquationPlaceable createEquationPlaceable(
            PlaceableClosingType closingType, String placeableText,
            String originalText) {
        PlaceableUtils.checkStandaloneClosingType(closingType);

        EquationPlaceable equationPlaceable = new EquationPlaceable(
                closingType, placeableText, originalText);

        return equationPlaceable;
    }

    /**
     * Returns null when the text is not a complete marker. parseInt throws NumberFormatException
     * for digits beyond int range.
     */
    private EquationInfo getEquationInfo(String text) {
        Matcher matcher = EQUATION_PLACEABLE_REGEX.matcher(text);
        EquationInfo equationInfo = null;

        if (matcher.find()) {
            String content = StringEscapeUtils.unescapeXml(matcher.group(1));
            int position = Integer.parseInt(matcher.group(2));

            equationInfo = new EquationInfo(content, position);
        }

        return equationInfo;
    }

    /**
     * escapeXml10 turns quotes, ampersands and angle brackets into entities, so content cannot end
     * the attribute early, and unescapeXml in getEquationInfo reverses it.
     */
    private String getPlaceableText(EquationInfo equationInfo) {
        return String.format(EQUATION_PLACEABLE_VALUE,
                StringEscapeUtils.escapeXml10(equationInfo.getContent()),
                equationInfo.getPosition());
    }
}
