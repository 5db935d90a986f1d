/*
 * Builds and reads underline placeables whose text is either an opening tag carrying a numeric
 * underline type or a fixed closing tag. The int factory formats the opening tag from the type and
 * stores the number on the placeable. The String factory keeps the given text and, for anything
 * but a closing placeable, parses the number back with getUnderlineType, so the text and the
 * stored type agree.
 */
package org.brarimex.filters3.msoffice.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class OfficeUnderlinedPlaceableType implements PlaceableType {

    public static final String WORD_UNDERLINE_TYPE = "x-underlined";

    /**
     * Anchored at both ends and digits only, so the whole text must be exactly the opening tag; a
     * negative or signed type does not match.
     */
    private static final Pattern PLACEABLE_REGEX = Pattern.compile("^<underlined type=\"(\\d+)\">$");
    private static final String WORD_UNDERLINE_CLOSE_TEXT = "</underlined>";

    private static final String WORD_UNDERLINE_OPEN_TEXT = "<underlined type=\"%d\">";

    public static OfficeUnderlinedPlaceableType createInstance() {
        return new OfficeUnderlinedPlaceableType();
    }

    /**
     * Returns the parsed type, e.g. "<underlined type=\"3\">" gives 3. Text that does not match
     * throws a RuntimeException, and digits beyond int range make parseInt throw
     * NumberFormatException.
     */
    public static int getUnderlineType(String placeableText) {
        int underlinedType = -1;

        Matcher matcher = PLACEABLE_REGEX.matcher(placeableText);

        if (matcher.find()) {
            String typeNumber = matcher.group(1);

            underlinedType = Integer.parseInt(typeNumber);

            return underlinedType;
        }

        throw new RuntimeException(Messages.getString("OfficeUnderlinedPlaceableType.5")); //$NON-NLS-1$
    }

    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            int value, String id) {
        String placeableText = this.getPlaceableText(value);

        OfficeUnderlinedPlaceable underlinedPlaceable =
                new OfficeUnderlinedPlaceable(closingType, placeableText, id);
        underlinedPlaceable.setUnderlinedType(value);

        return underlinedPlaceable;
    }

    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            PlaceableContentBuilder.PlaceableContent content, String id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            String id) {
        // Always uses the closing tag text, whatever closing type is passed, and sets no underline
        // type.
        return new OfficeUnderlinedPlaceable(closingType, WORD_UNDERLINE_CLOSE_TEXT, id);
    }

    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            String value, String id) {
        OfficeUnderlinedPlaceable underlinedPlaceable =
                new OfficeUnderlinedPlaceable(closingType, value, id);

        // Closing text carries no type number and would fail getUnderlineType, so no underline
        // type is set on a closing placeable.
        if (closingType == PlaceableClosingType.CLOSE) {
            return underlinedPlaceable;
        }

        int underlinedType = getUnderlineType(value);
        underlinedPlaceable.setUnderlinedType(underlinedType);

        return underlinedPlaceable;
    }

    public String type() {
        return WORD_UNDERLINE_TYPE;
    }

    private String getPlaceableText(int type) {
        // For example 3 formats to "<underlined type=\"3\">", which getUnderlineType reads back as
        // 3.
        String placeableText = String.format(WORD_UNDERLINE_OPEN_TEXT, type);

        return placeableText;
    }
}
