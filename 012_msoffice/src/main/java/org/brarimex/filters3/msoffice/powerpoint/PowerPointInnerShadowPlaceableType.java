/*
 * Builds open and close inner shadow placeables and moves shadow settings between
 * PowerPointInnerShadowInfo and the text of an opening tag. When built from an info object, the
 * enum constant supplies the closing type and the settings are formatted into the tag. When built
 * from text, the closing type comes from the argument and the tag is parsed back with a regular
 * expression whose groups mirror the format's four attributes. Close placeables always use the
 * fixed closing tag text, and two overloads throw UnsupportedOperationException.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public enum PowerPointInnerShadowPlaceableType implements PlaceableType
{
    CLOSE_POWERPOINT_INNER_SHADOW,
    OPEN_POWERPOINT_INNER_SHADOW;

    public static final String POWERPOINT_INNER_SHADOW_TYPE = "x-powerpointInnerShadow";
    private static final String CLOSE_POWERPOINT_INNER_SHADOW_VALUE = "</powerpointInnerShadow>";
    /**
     * Unlike the glow tag, this opening tag is not self-closing. Its attribute order must match
     * the groups of the pattern below.
     */
    private static final String OPEN_POWERPOINT_INNER_SHADOW_VALUE = "<powerpointInnerShadow blurRadius=\"%s\" direction=\"%s\" distance=\"%s\" color=\"%s\">";
    private static final Pattern POWERPOINT_INNER_SHADOW_REGEX = Pattern.compile("^<powerpointInnerShadow blurRadius=\"(.*)\" direction=\"(.*)\" distance=\"(.*)\" color=\"(.*)\">$");
    /**
     * Used both to join the channels and, through String.split, to separate them. "#" has no
     * special meaning in a regular expression, so it splits literally.
     */
    public static final String COLOR_DELIMITER = "#";

    private static Pattern getPptInnerShadowRegex()
    {
        return POWERPOINT_INNER_SHADOW_REGEX;
    }

    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, PlaceableContentBuilder.PlaceableContent placeableContent, String value)
    {
        throw new UnsupportedOperationException();
    }

    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String value)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Closing tag text never matches the pattern, so a close placeable built this way carries null
     * shadow info.
     */
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String currentText, String value)
    {
        PowerPointInnerShadowInfo shadowInfo = getShadowInfo(currentText);
        PowerPointInnerShadowPlaceable pptShadowPlaceable = createPlaceableInternal(closingType, currentText, value);
        pptShadowPlaceable.setShadowInfo(shadowInfo);
        return pptShadowPlaceable;
    }

    /**
     * The info must be non-null, because its text is formatted before the closing type is checked.
     * An unexpected constant returns null.
     */
    public TypedPlaceable createPlaceable(PowerPointInnerShadowInfo shadowInfo, String value)
    {
        PlaceableClosingType closingType;
        String currentText = getPlaceableText(shadowInfo);

        switch (this)
        {
        case OPEN_POWERPOINT_INNER_SHADOW:
            closingType = PlaceableClosingType.OPEN;
            break;
        case CLOSE_POWERPOINT_INNER_SHADOW:
            closingType = PlaceableClosingType.CLOSE;
            break;
        default:
            return null;
        }

        PowerPointInnerShadowPlaceable pptShadowPlaceable = createPlaceableInternal(closingType, currentText, value);
        pptShadowPlaceable.setShadowInfo(shadowInfo);

        return pptShadowPlaceable;
    }

    public String type()
    {
        return POWERPOINT_INNER_SHADOW_TYPE;
    }

    /**
     * For CLOSE the supplied text is replaced with the closing tag; only OPEN keeps currentText.
     */
    private PowerPointInnerShadowPlaceable createPlaceableInternal(PlaceableClosingType closingType, String currentText, String value)
    {
        switch (closingType)
        {
        case OPEN:
            return new PowerPointInnerShadowPlaceable(closingType, currentText, PlaceableTypeHolder.createInstance(POWERPOINT_INNER_SHADOW_TYPE), value);
        case CLOSE:
            return new PowerPointInnerShadowPlaceable(closingType, CLOSE_POWERPOINT_INNER_SHADOW_VALUE, PlaceableTypeHolder.createInstance(POWERPOINT_INNER_SHADOW_TYPE), value);
        default:
            return null;
        }
    }

    /**
     * For example, blur 4.0, direction 45.0f, distance 3.0 and channels 10, 20, 30, 255 give
     * <powerpointInnerShadow blurRadius="4.0" direction="45.0" distance="3.0"
     * color="10#20#30#255">.
     */
    private String getPlaceableText(PowerPointInnerShadowInfo pptShadowInfo)
    {
        String colorStr = pptShadowInfo.getRed() + COLOR_DELIMITER +
                                  pptShadowInfo.getGreen() + COLOR_DELIMITER +
                                  pptShadowInfo.getBlue() + COLOR_DELIMITER +
                                  pptShadowInfo.getAlpha();
        return String.format(
                OPEN_POWERPOINT_INNER_SHADOW_VALUE,
                pptShadowInfo.getBlurRadius(),  pptShadowInfo.getDirection(),
                pptShadowInfo.getDistance(),
                colorStr);
    }

    /**
     * Returns null when the text does not match. On a match, the colour must hold at least four
     * "#"-separated integers in red, green, blue, alpha order. Fewer parts throw
     * ArrayIndexOutOfBoundsException, and non-numeric parts, like a non-numeric radius, direction
     * or distance, throw NumberFormatException.
     */
    private PowerPointInnerShadowInfo getShadowInfo(String currentText)
    {
        PowerPointInnerShadowInfo innerShadowInfo = null;
        Matcher matcher = getPptInnerShadowRegex().matcher(currentText);
        String blurRadius = "";
        String direction = "";
        String distance = "";
        String[] colorArr = null;

        if (matcher.find())
        {
            blurRadius = matcher.group(1);
            direction = matcher.group(2);
            distance = matcher.group(3);
            colorArr = matcher.group(4).split(COLOR_DELIMITER);
            innerShadowInfo = new PowerPointInnerShadowInfo();
            innerShadowInfo.setBlurRadius(Double.parseDouble(blurRadius));
            innerShadowInfo.setDirection(Float.parseFloat(direction));
            innerShadowInfo.setDistance(Double.parseDouble(distance));
            innerShadowInfo.setRed(Integer.parseInt(colorArr[0]));
            innerShadowInfo.setGreen(Integer.parseInt(colorArr[1]));
            innerShadowInfo.setBlue(Integer.parseInt(colorArr[2]));
            innerShadowInfo.setAlpha(Integer.parseInt(colorArr[3]));
        }

        return innerShadowInfo;
    }
}
