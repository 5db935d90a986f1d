/*
 * Converts between a short escapement offset and a self-closing tag text that holds it. The short
 * factory formats the tag and stores the offset on the new placeable, while the String factory
 * parses the offset back out of the given text. The content and id-only factories throw
 * UnsupportedOperationException.
 */
package org.brarimex.filters3.msoffice.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class PresentationEscapementPlaceableType implements PlaceableType {

    public static final String ESCAPEMENT_PLACEABLE_TYPE = "x-escapement";

    public static final short NO_ESCAPEMENT = 0;

    public static final float DEFAULT_SUPERSCRIPT_OFFSET = 30.0f;

    public static final float DEFAULT_SUBCRIPT_OFFSET = -25.0f;

    private static final Pattern ESCAPEMENT_PLACEABLE_PATTERN =
            Pattern.compile("^<escapement offset=\"([^\"]+?)\"/>$");

    private static final String ESCAPEMENT_PLACEABLE_VALUE =
            "<escapement offset=\"%s\"/>";

    public static PresentationEscapementPlaceableType createInstance() {
        return new PresentationEscapementPlaceableType();
    }

    /**
     * For "<escapement offset=\"-25\"/>" this returns -25. If the text does not match,
     * offsetString stays null and parseShort throws NumberFormatException, as it also does for
     * non-numbers or values outside -32768 to 32767.
     */
    public static short getOffset(String text) {
        Matcher matcher = ESCAPEMENT_PLACEABLE_PATTERN.matcher(text);

        String offsetString = null;

        if (matcher.find()) {
            offsetString = matcher.group(1);
        }

        return Short.parseShort(offsetString);
    }

    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            PlaceableContentBuilder.PlaceableContent content, String id) {
        throw new UnsupportedOperationException();
    }

    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            short value, String id) {
        String placeableText = this.getPlaceableText(value);
        PresentationEscapementPlaceable escapementPlaceable =
                new PresentationEscapementPlaceable(closingType, placeableText, id);

        escapementPlaceable.setOffset(value);

        return escapementPlaceable;
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            String id) {
        throw new UnsupportedOperationException();
    }

    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            String value, String id) {
        PresentationEscapementPlaceable escapementPlaceable =
                new PresentationEscapementPlaceable(closingType, value, id);
        short offset = getOffset(value);

        escapementPlaceable.setOffset(offset);

        return escapementPlaceable;
    }

    public String type() {
        return ESCAPEMENT_PLACEABLE_TYPE;
    }

    private String getPlaceableText(short value) {
        // For example 30 becomes "<escapement offset=\"30\"/>".
        return String.format(ESCAPEMENT_PLACEABLE_VALUE, value);
    }
}
