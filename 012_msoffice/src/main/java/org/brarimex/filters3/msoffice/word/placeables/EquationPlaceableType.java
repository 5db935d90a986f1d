/*
 * Converts between EquationInfo and equation placeables whose text is <equation content="..."
 * position="N"/>. Going out, the content is XML-escaped into the template. Coming back, the
 * anchored pattern extracts the content and position, and the content is unescaped, so a round
 * trip returns the original content. Both directions set the EquationInfo on the new
 * EquationPlaceable. The overloads taking neither info nor text throw
 * UnsupportedOperationException.
 */
package org.brarimex.filters3.msoffice.word.placeables;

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
     * The content group is greedy and must be followed by the position attribute and the closing
     * tag. Escaping on output keeps raw double quotes out of the content, so the group ends at the
     * real attribute boundary.
     */
    private static final Pattern EQUATION_PLACEABLE_REGEX = Pattern
            .compile("^<equation content=\"(.*)\" position=\"(\\d+)\"/>$");
    private static final String EQUATION_PLACEABLE_VALUE = "<equation content=\"%s\" position=\"%d\"/>";

    public static EquationPlaceableType createInstance() {
        return new EquationPlaceableType();
    }

    /**
     * Content is XML-escaped into the text, e.g. content a<b at position 1 gives <equation
     * content="a&lt;b" position="1"/>.
     */
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, EquationInfo equationInfo,
            String uniqueId) {
        String value = getPlaceableText(equationInfo);
        EquationPlaceable equationPlaceable = new EquationPlaceable(closingType, value, uniqueId);
        equationPlaceable.setEquationInfo(equationInfo);
        return equationPlaceable;
    }

    /**
     * Unlike the EquationInfo overload, this path runs the closing-type check from PlaceableUtils
     * before building the placeable. If the text does not match the pattern, the placeable is
     * still returned, but its EquationInfo is null.
     */
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String value, String uniqueId) {
        EquationPlaceable equationPlaceable = createEquationPlaceable(closingType, value, uniqueId);
        EquationInfo equationInfo = getEquationInfo(value);
        equationPlaceable.setEquationInfo(equationInfo);
        return equationPlaceable;
    }

    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            PlaceableContentBuilder.PlaceableContent content, String uniqueId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String uniqueId) {
        throw new UnsupportedOperationException();
    }

    public String type() {
        return EQUATION_PLACEABLE_TYPE;
    }

    private EquationPlaceable createEquationPlaceable(PlaceableClosingType closingType, String value, String uniqueId) {
        PlaceableUtils.checkStandaloneClosingType(closingType);

        return new EquationPlaceable(closingType, value, uniqueId);
    }

    /**
     * Example: <equation content="x&amp;y" position="3"/> yields content x&y and position 3. Any
     * text not matching the whole pattern yields null rather than an exception, while a position
     * beyond the int range makes parseInt throw NumberFormatException.
     */
    private EquationInfo getEquationInfo(String placeable) {
        EquationInfo equationInfo = null;
        Matcher matcher = EQUATION_PLACEABLE_REGEX.matcher(placeable);
        if (matcher.find()) {
            String content = StringEscapeUtils.unescapeXml(matcher.group(1));
            int position = Integer.parseInt(matcher.group(2));
            equationInfo = new EquationInfo(content, position);
        }
        return equationInfo;
    }

    private String getPlaceableText(EquationInfo equationInfo) {
        return String.format(EQUATION_PLACEABLE_VALUE,
                StringEscapeUtils.escapeXml10(equationInfo.getContent()), equationInfo.getPosition());
    }
}
