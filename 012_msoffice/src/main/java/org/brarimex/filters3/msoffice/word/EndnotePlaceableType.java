/*
 * Single-constant enum that writes and reads endnote markers of the form <endnote position="N"/>.
 * createPlaceable(int, String) formats the marker from an order. The overload that takes marker
 * text parses N back with the anchored regex. match tests text against the same regex without
 * building anything. The other two PlaceableType factory overloads throw
 * UnsupportedOperationException, so callers must use the order form or the text form.
 */
package org.brarimex.filters3.msoffice.word;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public enum EndnotePlaceableType implements PlaceableType {
    ENDNOTE("<endnote position=\"%d\"/>", Pattern.compile("^<endnote position=\"(\\d+)\"/>$"));

    public static final String ENDNOTE_PLACEABLE_TYPE = "x-endnote";

    private Pattern _regex;

    private String _value;

    private EndnotePlaceableType(final String value, Pattern regex) {
        _regex = regex;
        _value = value;
    }

    /**
     * Order 5 yields content <endnote position="5"/>, endnote position 5 and a standalone closing
     * type.
     */
    public TypedPlaceable createPlaceable(int order, String originalText) {
        EndnotePlaceable endnotePlaceable = new EndnotePlaceable(PlaceableClosingType.STANDALONE,
                getPlaceableText(order), originalText);
        endnotePlaceable.setEndnotePosition(order);

        return endnotePlaceable;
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
     * The caller's closing type is kept as given; the position is parsed from placeableText.
     */
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            String placeableText, String originalText) {
        EndnotePlaceable endnotePlaceable = new EndnotePlaceable(closingType,
                placeableText, originalText);
        endnotePlaceable.setEndnotePosition(getEndnotePosition(placeableText));

        return endnotePlaceable;
    }

    /**
     * The pattern is anchored with ^ and $, so find succeeds only when the whole string is one
     * marker; "x<endnote position="1"/>" returns false.
     */
    public boolean match(String placeableText) {
        Matcher matcher = getRegex().matcher(placeableText);

        if (matcher.find()) {
            return true;
        }

        return false;
    }

    public String type() {
        return ENDNOTE_PLACEABLE_TYPE;
    }

    public String value() {
        return getValue();
    }

    /**
     * Text that is not a marker throws a RuntimeException with a localized message. An overlong
     * digit run makes parseInt throw NumberFormatException instead.
     */
    private int getEndnotePosition(String placeableText) {
        Matcher matcher = getRegex().matcher(placeableText);
        if (matcher.find()) {
            return Integer.parseInt(matcher.group(1));
        }

        throw new RuntimeException(Messages.getString("EndnotePlaceableType.1")); //$NON-NLS-1$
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
