/*
 * Converts between a TextFillInfo and the self-closing tag text of a text-fill placeable, and
 * builds PowerPointTextFillPlaceable objects from either side. Serialising picks a tag shape by
 * fill type: a gradient tag built attribute by attribute, a pattern tag with two colours and a
 * style, or a tag holding only the fill type. Parsing uses one regex in which every attribute is
 * optional, then reads only the groups the fill type needs, under the same shape conditions the
 * writer applies. Colours pass through XliffColor in both directions, and createPlaceableInternal
 * swaps in the fixed close tag for close placeables.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.filters3.msoffice.common.XliffColor;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public enum PowerPointTextFillPlaceableType implements PlaceableType {
    OPEN_POWERPOINT_TEXTFILL, CLOSE_POWERPOINT_TEXTFILL;
    public static final String POWERPOINT_TEXTFILL_TYPE = "x-powerpointTextFill";

    private static final String TAG_NAME = "powerpointTextFill";

    private static final String SLASH_CHAR = "/";

    private static final String SEMICOLON = ";";
    private static final String COMMA = ",";

    private static final String FILL_TYPE = "fillType";
    private static final String GRADIENT_SHAPE = "gradientShape";
    private static final String GRADIENT_DIRECTION = "gradientDirection";
    private static final String GRADIENT_ANGLE = "gradientAngle";
    private static final String GRADIENT_STOPS = "gradientStops";

    private static final String CLOSE_POWERPOINT_TEXTFILL_VALUE = "</powerpointTextFill>";

    /**
     * Used for fill type 3; the slots take the fill type, the back colour string, the fore colour
     * string and the pattern style, in that order.
     */
    private static final String OPEN_POWERPOINT_TEXTFILL_PATTERN_VALUE = "<powerpointTextFill fillType=\"%s\" backColor=\"%s\" foreColor=\"%s\" patternStyle=\"%s\"/>";
    private static final String OPEN_POWERPOINT_TEXTFILL_NO_FILL_VALUE = "<powerpointTextFill fillType=\"%s\"/>";

    /**
     * Each attribute has an outer optional group and an inner value group, so values sit at even
     * groups: fillType 2, backColor 4, foreColor 6, patternStyle 8, gradientShape 10,
     * gradientDirection 12, gradientAngle 14, gradientStops 16. Attributes must appear in this
     * order, and values cannot contain a double quote.
     */
    private static final Pattern POWERPOINT_TEXTFILL_REGEX = Pattern
            .compile(
            		"^"
                            + "<powerpointTextFill( fillType=\"([^\"]*)\")?( backColor=\"([^\"]*)\")?( foreColor=\"([^\"]*)\")?( patternStyle=\"([^\"]*)\")?( gradientShape=\"([^\"]*)\")?( gradientDirection=\"([^\"]*)\")?( gradientAngle=\"([^\"]*)\")?( gradientStops=\"([^\"]*)\")?/>"
                            + "$");

    /**
     * The leading space separates each attribute from the tag name or from the previous attribute.
     */
    private static final String PLACEABLE_ATTRIBUTE_FORMAT = " %s=\"%s\"";

    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            PlaceableContentBuilder.PlaceableContent placeableContent, String index) {
        throw new UnsupportedOperationException();
    }

    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String index) {
        throw new UnsupportedOperationException();
    }

    /**
     * The info is parsed from the given text before the close tag replaces that text, so a close
     * placeable built from open-tag text still carries its info; unmatched text gives null info.
     */
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            String placeableText, String index) {
        TextFillInfo textFillInfo = getTextFillInfo(placeableText);
        PowerPointTextFillPlaceable placeable = createPlaceableInternal(closingType,
                placeableText, index);
        placeable.setTextFillInfo(textFillInfo);
        return placeable;
    }

    /**
     * A null info does not throw here: getPlaceableText returns an empty string, so the placeable
     * gets empty text and null info. For CLOSE_POWERPOINT_TEXTFILL the computed text is replaced
     * by the close tag.
     */
    public TypedPlaceable createPlaceable(TextFillInfo textFillInfo, String index) {
        String placeableText = getPlaceableText(textFillInfo);

        PlaceableClosingType closingType;

        switch (this) {
        case OPEN_POWERPOINT_TEXTFILL:
            closingType = PlaceableClosingType.OPEN;
            break;

        case CLOSE_POWERPOINT_TEXTFILL:
            closingType = PlaceableClosingType.CLOSE;
            break;

        default:
            return null;
        }

        PowerPointTextFillPlaceable powerPointTextFillPlaceable = createPlaceableInternal(closingType,
                placeableText, index);
        powerPointTextFillPlaceable.setTextFillInfo(textFillInfo);

        return powerPointTextFillPlaceable;
    }

    public String type() {
        return POWERPOINT_TEXTFILL_TYPE;
    }

    /**
     * For fill type 2, shape 0, direction 1 and angle 90.0 this writes fillType="2"
     * gradientShape="0" gradientDirection="1" gradientAngle="90.0" and then gradientStops, closing
     * with "/>". The attributes follow the order the regex expects.
     */
    private String createGradientPlaceableString(TextFillInfo textFillInfo) {
        StringBuilder textBuilder = new StringBuilder();
        textBuilder.append("<");
        textBuilder.append(TAG_NAME);

        textBuilder.append(createPlaceableTextAttribute(FILL_TYPE, textFillInfo.getFillType()));

        GradientFormatInfo gradientFormatInfo = textFillInfo.getGradientFormat();

        byte gradientShape = gradientFormatInfo.getGradientShape();
        textBuilder.append(createPlaceableTextAttribute(GRADIENT_SHAPE, gradientShape));

        // shape 3 carries no direction, only shape 0 carries an angle
        if (gradientShape != 3) {
            textBuilder.append(createPlaceableTextAttribute(GRADIENT_DIRECTION, String.valueOf(gradientFormatInfo.getGradientDirection())));
        }
        if (gradientShape == 0) {
            textBuilder.append(createPlaceableTextAttribute(GRADIENT_ANGLE, String.valueOf(gradientFormatInfo.getLinearAngle())));
        }

        textBuilder.append(createPlaceableTextAttribute(GRADIENT_STOPS,
                createGradientStopsString(gradientFormatInfo.getGradientInfoStops())));

        textBuilder.append(SLASH_CHAR);
        textBuilder.append(">");

        return textBuilder.toString();
    }

    /**
     * Writes each stop as its position, a comma, its colour string and a semicolon, so every stop
     * ends with a semicolon, including the last; an empty list gives an empty string.
     */
    private String createGradientStopsString(ArrayList<GradientStopInfo> gradientStops) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < gradientStops.size(); i++) {
            GradientStopInfo gradentStop = gradientStops.get(i);
            buffer.append(String.valueOf(gradentStop.getPosition()));
            buffer.append(COMMA);
            buffer.append(new XliffColor(gradentStop.getColor()).getColorString());
            buffer.append(SEMICOLON);
        }

        return buffer.toString();
    }

    private PowerPointTextFillPlaceable createPlaceableInternal(PlaceableClosingType closingType,
            String placeableText, String index) {
        switch (closingType) {
        case OPEN:
            return new PowerPointTextFillPlaceable(closingType, placeableText,
                    PlaceableTypeHolder.createInstance(POWERPOINT_TEXTFILL_TYPE), index);

        case CLOSE:
            return new PowerPointTextFillPlaceable(closingType,
                    CLOSE_POWERPOINT_TEXTFILL_VALUE,
                    PlaceableTypeHolder.createInstance(POWERPOINT_TEXTFILL_TYPE), index);
        }

        return null;
    }

    /**
     * The value is boxed to Object and converted with String.valueOf, so a byte 2 for fillType
     * gives fillType="2" with a leading space.
     */
    private String createPlaceableTextAttribute(String attributeName, Object attributeValue) {
        return String.format(PLACEABLE_ATTRIBUTE_FORMAT, attributeName, String.valueOf(attributeValue));
    }

    /**
     * Fill types other than 0, 2 and 3, and a null info, give an empty string, which
     * createPlaceable then stores as the placeable text.
     */
    private String getPlaceableText(TextFillInfo textFillInfo) {
        if (textFillInfo != null) {
            byte fillType = textFillInfo.getFillType();
            // 2 = gradient, 3 = pattern, 0 = no fill
            if (fillType == 2) {
                return createGradientPlaceableString(textFillInfo);
            } else if (fillType == 3) {
                PatternFormatInfo patternFormat = textFillInfo.getPatternFormat();
                String val = String.format(OPEN_POWERPOINT_TEXTFILL_PATTERN_VALUE,
                        fillType,
                        new XliffColor(patternFormat.getBackColor()).getColorString(),
                        new XliffColor(patternFormat.getForeColor()).getColorString(),
                        patternFormat.getPatternStyle());
                return val;
            } else if (fillType == 0) {
                return String.format(OPEN_POWERPOINT_TEXTFILL_NO_FILL_VALUE, fillType);
            }
        }

        return "";
    }

    /**
     * Close-tag or other unmatched text gives null. On a match the fillType group must be present
     * and numeric, because Byte.parseByte throws NumberFormatException for a missing (null) group;
     * fill types other than 2 and 3 keep only the fill type.
     */
    private TextFillInfo getTextFillInfo(String placeableText) {
        TextFillInfo textFillInfo = null;
        Matcher matcher = POWERPOINT_TEXTFILL_REGEX.matcher(placeableText);
        if (matcher.find()) {
            textFillInfo = new TextFillInfo();
            byte fillType = Byte.parseByte(matcher.group(2));
            textFillInfo.setFillType(fillType);
            if (fillType == 3) {
                PatternFormatInfo patternFormatInfo = new PatternFormatInfo();
                patternFormatInfo.setBackColor(new XliffColor(matcher.group(4)).getColor());
                patternFormatInfo.setForeColor(new XliffColor(matcher.group(6)).getColor());
                patternFormatInfo.setPatternStyle(Byte.parseByte(matcher.group(8)));
                textFillInfo.setPatternFormat(patternFormatInfo);
            } else if (fillType == 2) {
                GradientFormatInfo gradientFormatInfo = new GradientFormatInfo();
                byte gradientShape = Byte.parseByte(matcher.group(10));
                gradientFormatInfo.setGradientShape(gradientShape);
                // Mirrors the writer's shape checks, so each group is read only when the writer
                // would have produced it.
                if (gradientShape != 3) {
                    gradientFormatInfo.setGradientDirection(Integer.parseInt(matcher.group(12)));
                }
                if (gradientShape == 0) {
                    gradientFormatInfo.setLinearAngle(Float.parseFloat(matcher.group(14)));
                }

                gradientFormatInfo.addGradientStops(createGradientStopsList(matcher.group(16)));

                textFillInfo.setGradientFormat(gradientFormatInfo);
            }
        }

        return textFillInfo;
    }

    /**
     * String.split drops the trailing empty piece left by the final semicolon, so text written for
     * two stops splits into exactly two entries, and each entry is split on the comma into
     * position and colour. An empty string splits into one empty entry, so Float.parseFloat throws
     * NumberFormatException; an entry without a comma throws ArrayIndexOutOfBoundsException.
     */
    ArrayList<GradientStopInfo> createGradientStopsList(String gradientStopsString) {
        ArrayList<GradientStopInfo> gradientInfoStops = new ArrayList<GradientStopInfo>();

        String[] gradientStops = gradientStopsString.split(SEMICOLON);
        for (int i = 0; i < gradientStops.length; i++) {
            String[] gradientStopString = gradientStops[i].split(COMMA);
            // index 0 = position, 1 = color
            GradientStopInfo gradientInfoStop = new GradientStopInfo(
                    Float.parseFloat(gradientStopString[0]),
                    new XliffColor(gradientStopString[1]).getColor());
            gradientInfoStops.add(gradientInfoStop);
        }

        return gradientInfoStops;
    }

}
