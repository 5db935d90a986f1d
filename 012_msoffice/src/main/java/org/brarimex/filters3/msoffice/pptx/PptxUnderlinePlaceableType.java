/*
 * Creates underline placeables either from tag text, by parsing the type and colour into a
 * PptxUnderlineInfo, or from a PptxUnderlineInfo, by formatting the tag. createPlaceableInternal
 * stores the given text for OPEN and the fixed closing text for CLOSE. The enum constant chosen
 * decides the closing type in the info-based overload. The remaining two overloads throw
 * UnsupportedOperationException.
 */
package org.brarimex.filters3.msoffice.pptx;

import java.awt.Color;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public enum PptxUnderlinePlaceableType implements PlaceableType {
    CLOSE_PPTX_UNDERLINE,
    OPEN_PPTX_UNDERLINE;

    public static final String PPTX_UNDERLINE_TYPE = "x-pptxUnderline";

    public static final String CLOSE_PPTX_UNDERLINE_VALUE = "</pptxUnderline>";

    /**
     * The colour slot receives Color.getRGB() as a signed decimal int; for example Color.BLACK is
     * written as color="-16777216".
     */
    private static final String OPEN_PPTX_UNDERLINE_VALUE = "<pptxUnderline type=\"%d\" color=\"%s\">";
    /**
     * The type must be one or more digits, and the colour is taken as everything between its
     * quotes.
     */
    private static final Pattern PPTX_UNDERLINE_REGEX =
        Pattern.compile("^<pptxUnderline type=\"(\\d+)\" color=\"(.*)\">$");

    public TypedPlaceable createPlaceable(PlaceableClosingType type, PlaceableContentBuilder.PlaceableContent content,
                                          String placeableIndex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType type, String placeableIndex) {
        throw new UnsupportedOperationException();
    }

    /**
     * A closing tag does not match the regex, so the attached info is null. Malformed colour text
     * or a type beyond int range makes parsing throw NumberFormatException before any placeable is
     * created.
     */
    public TypedPlaceable createPlaceable(PlaceableClosingType type, String value, String placeableIndex) {
        PptxUnderlineInfo underlinePlaceableInfo = getUnderlineInfo(value);
        PptxUnderlinePlaceable placeable = createPlaceableInternal(type, value, placeableIndex);
        placeable.setUnderlineInfo(underlinePlaceableInfo);
        return placeable;
    }

    /**
     * For CLOSE_PPTX_UNDERLINE the formatted opening text is replaced by the closing value, but
     * underlineInfo is still attached.
     */
    public TypedPlaceable createPlaceable(PptxUnderlineInfo underlineInfo, String placeableIndex) {
        String value = getPlaceableText(underlineInfo);
        PptxUnderlinePlaceable placeable;
        PlaceableClosingType type;
        switch (this) {
            case OPEN_PPTX_UNDERLINE:
                type = PlaceableClosingType.OPEN;
                break;
            case CLOSE_PPTX_UNDERLINE:
                type = PlaceableClosingType.CLOSE;
                break;
            default:
                return null;
        }

        placeable = createPlaceableInternal(type, value, placeableIndex);
        placeable.setUnderlineInfo(underlineInfo);
        return placeable;
    }

    public String type() {
        return PPTX_UNDERLINE_TYPE;
    }

    /**
     * OPEN keeps value as given, while CLOSE always stores </pptxUnderline>.
     */
    private PptxUnderlinePlaceable createPlaceableInternal(PlaceableClosingType type, String value,
                                                           String placeableIndex) {
        PptxUnderlinePlaceable result;
        switch (type) {
            case OPEN:
                result = new PptxUnderlinePlaceable(type, value,
                    PlaceableTypeHolder.createInstance(PPTX_UNDERLINE_TYPE), placeableIndex);
                break;
            case CLOSE:
                result = new PptxUnderlinePlaceable(type, CLOSE_PPTX_UNDERLINE_VALUE,
                    PlaceableTypeHolder.createInstance(PPTX_UNDERLINE_TYPE), placeableIndex);
                break;
            default:
                return null;
        }
        return result;
    }

    private String getPlaceableText(PptxUnderlineInfo underlineInfo) {
        // getColor() must be non-null here. The alpha byte is part of the written int.
        return String.format(OPEN_PPTX_UNDERLINE_VALUE, underlineInfo.getType(), underlineInfo.getColor().getRGB());
    }

    private PptxUnderlineInfo getUnderlineInfo(String value) {
        PptxUnderlineInfo result = null;
        Matcher matcher = PPTX_UNDERLINE_REGEX.matcher(value);
        String type = "";
        String color = "";
        if (matcher.find()) {
            type = matcher.group(1);
            color = matcher.group(2);
            result = new PptxUnderlineInfo();
            result.setType(Integer.parseInt(type));
            // Color.decode accepts the signed decimal written above: -16777216 decodes to RGB
            // 0,0,0, and the resulting colour always has full alpha.
            result.setColor(Color.decode(color));
        }
        return result;
    }
}
