/*
 * Single-constant enum that writes and reads footnote markers of the form <footnote
 * position="N"/>. createPlaceable(int, String) formats the marker from an order and records that
 * order. The overload that takes marker text recovers N through the anchored regex. match only
 * reports whether text is a marker. The overloads taking builder content or just a closing type
 * throw UnsupportedOperationException.
 */
package org.brarimex.filters3.msoffice.word;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public enum FootnotePlaceableType implements PlaceableType {
    FOOTNOTE("<footnote position=\"%d\"/>", Pattern.compile("^<footnote position=\"(\\d+)\"/>$"));

    public static final String FOOTNOTE_PLACEABLE_TYPE = "x-footnote";

    private Pattern _regex;

    private String _value;

    private FootnotePlaceableType(final String value, Pattern regex) {
        _regex = regex;
        _value = value;
    }

    /**
     * Order 2 gives content <footnote position="2"/> with footnote position 2, always with a
     * standalone closing type.
     */
    public TypedPlaceable createPlaceable(int order, String originalText) {
        FootnotePlaceable footnotePlaceable = new FootnotePlaceable(PlaceableClosingType.STANDALONE,
                getPlaceableText(order), originalText);
        footnotePlaceable.setFootnotePosition(order);

        return footnotePlaceable;
    }

    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            final PlaceableContentBuilder.PlaceableContent placeableContent, String originalText) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            String originalText) {
        throw new UnsupportedOperationException();
    }

    /**
     * The caller's closing type is kept unchanged; the position is parsed from placeableText.
     */
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            String placeableText, String originalText) {
        FootnotePlaceable footnoteSirPlaceable = new FootnotePlaceable(closingType,
                placeableText, originalText);
        footnoteSirPlaceable.setFootnotePosition(getFootnotePosition(placeableText));

        return footnoteSirPlaceable;
    }

    /**
     * The anchors mean text with anything before or after the tag returns false.
     */
    public boolean match(String placeableText) {
        Matcher matcher = getRegex().matcher(placeableText);

        if (matcher.find()) {
            return true;
        }

        return false;
    }

    public String type() {
        return FOOTNOTE_PLACEABLE_TYPE;
    }

    public String value() {
        return getValue();
    }

    /**
     * Throws a RuntimeException with a localized message when the text is not a marker. A digit
     * run too large for int makes parseInt throw NumberFormatException.
     */
    private int getFootnotePosition(String placeableText) {
        Matcher matcher = getRegex().matcher(placeableText);
        if (matcher.find()) {
            return Integer.parseInt(matcher.group(1));
        }

        throw new RuntimeException(Messages.getString("FootnotePlaceableType.1")); //$NON-NLS-1$
    }

    private String getPlaceableText(int order) {
        String placeableText = String.format(getValue(), order);

        return placeableText;
    }

    private Pattern getRegex() {
        return _regex;
    }

    private String getValue() {
        return _value;
    }
}
