/*
 * Builds open and close glow placeables and converts glow settings to and from the text of an
 * opening tag. When a placeable is made from a GlowEffectInfo, the enum constant supplies the
 * closing type and the info is formatted into the tag. The three-argument text overload goes the
 * other way: it takes the closing type from its argument and parses the text back with a regular
 * expression. Close placeables always carry the fixed closing tag, and two overloads throw
 * UnsupportedOperationException.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.filters3.msoffice.common.XliffColor;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public enum PowerPointGlowPlaceableType implements PlaceableType {
    OPEN_POWERPOINT_GLOW, CLOSE_POWERPOINT_GLOW;

    public static final String POWERPOINT_GLOW_TYPE = "x-powerpointGlow";
    private static final String OPEN_POWERPOINT_GLOW_VALUE =
            "<powerpointGlow color=\"%s\" radius=\"%s\"/>";
    private static final String CLOSE_POWERPOINT_GLOW_VALUE =
            "</powerpointGlow>";

    /**
     * Must stay in step with OPEN_POWERPOINT_GLOW_VALUE, because text that does not match from
     * start to end yields no glow info.
     */
    private static final Pattern POWERPOINT_GLOW_REGEX =
            Pattern.compile("^<powerpointGlow color=\"(.*)\" radius=\"(.*)\"/>$");

    /**
     * Maps this constant to a closing type, formats the info into tag text and attaches the same
     * info to the result. An unexpected constant returns null.
     */
    public TypedPlaceable createPlaceable(GlowEffectInfo glowEffectInfo,
                                          String value) {
        PlaceableClosingType closingType;

        switch (this) {
            case OPEN_POWERPOINT_GLOW:
                closingType = PlaceableClosingType.OPEN;
                break;
            case CLOSE_POWERPOINT_GLOW:
                closingType = PlaceableClosingType.CLOSE;
                break;
            default:
                return null;
        }

        // A null info gives empty text. For a close placeable this text is discarded in favour of
        // the closing tag.
        String currentText = getPlaceableText(glowEffectInfo);

        PowerPointGlowPlaceable powerPointGlowPlaceable =
                createPlaceableInternal(closingType, currentText, value);
        powerPointGlowPlaceable.setGlowEffectInfo(glowEffectInfo);
        return powerPointGlowPlaceable;
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
                                          String value) {
        throw new UnsupportedOperationException();
    }

    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
                                          PlaceableContentBuilder.PlaceableContent placeableContent, String value) {
        throw new UnsupportedOperationException();
    }

    /**
     * The enum constant is ignored here, and the closing type comes from the argument. Closing tag
     * text never matches the pattern, so a close placeable built this way carries null glow info.
     */
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
                                          String currentText, String value) {
        GlowEffectInfo glowEffectInfo = getGlowInfo(currentText);
        PowerPointGlowPlaceable powerPointGlowPlaceable =
                createPlaceableInternal(closingType, currentText, value);
        powerPointGlowPlaceable.setGlowEffectInfo(glowEffectInfo);
        return powerPointGlowPlaceable;
    }

    public String type() {
        return POWERPOINT_GLOW_TYPE;
    }

    private PowerPointGlowPlaceable createPlaceableInternal(
            PlaceableClosingType closingType, String currentText,
            String value) {
        switch (closingType) {
            case OPEN:
                return new PowerPointGlowPlaceable(closingType, currentText,
                        PlaceableTypeHolder.createInstance(
                                POWERPOINT_GLOW_TYPE), value);
            case CLOSE:
                return new PowerPointGlowPlaceable(closingType,
                        CLOSE_POWERPOINT_GLOW_VALUE,
                        PlaceableTypeHolder.createInstance(POWERPOINT_GLOW_TYPE),
                        value);
            default:
                return null;
        }
    }

    /**
     * Returns null when the text does not match. Otherwise group 1 is decoded by XliffColor and
     * group 2 is parsed as a double, so radius="2.5" gives 2.5, while a non-numeric radius throws
     * NumberFormatException.
     */
    private GlowEffectInfo getGlowInfo(String currentText) {
        GlowEffectInfo glowEffectInfo = null;

        Matcher matcher = POWERPOINT_GLOW_REGEX.matcher(currentText);

        if (matcher.find()) {
            glowEffectInfo = new GlowEffectInfo();
            glowEffectInfo.setColor(
                    (new XliffColor(matcher.group(1))).getColor());
            glowEffectInfo.setRadius(Double.parseDouble(matcher.group(2)));
        }

        return glowEffectInfo;
    }

    /**
     * Encodes the colour through XliffColor so that getGlowInfo can decode it again from the same
     * tag.
     */
    private String getPlaceableText(GlowEffectInfo glowEffectInfo) {
        String currentText = "";

        if (glowEffectInfo != null) {
            currentText = String.format(
                    OPEN_POWERPOINT_GLOW_VALUE,
                    new XliffColor(glowEffectInfo.getColor())
                            .getColorString(),
                    glowEffectInfo.getRadius());
        }

        return currentText;
    }
}
