/*
 * A single-constant enum that builds and recognises footnote placeables of the form <footnote
 * position="N"/>. A position is formatted through the template into a standalone placeable, and
 * text is parsed back into a position with the anchored pattern. match lets callers test text
 * first. The overloads taking no position or text throw UnsupportedOperationException.
 */
package org.brarimex.filters3.msoffice.word.placeables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.filters3.msoffice.word.Messages;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public enum FootnotePlaceableType implements PlaceableType {
    FOOTNOTE("<footnote position=\"%d\"/>", Pattern.compile("^<footnote position=\"(\\d+)\"/>$"));

    public static final String FOOTNOTE_PLACEABLE_TYPE = "x-footnote";

    private String _value;
    private Pattern _regex;

    private FootnotePlaceableType(String value, Pattern regex) {
        _regex = regex;
        _value = value;
    }

    /**
     * Example: FOOTNOTE.createPlaceable(2, id) gives the text <footnote position="2"/>, a
     * standalone closing type and a footnote position of 2.
     */
    public TypedPlaceable createPlaceable(int position, String uniqueId) {
        FootnotePlaceable footnotePlaceable = new FootnotePlaceable(PlaceableClosingType.STANDALONE,
                getPlaceableText(position), uniqueId);
        footnotePlaceable.setFootnotePosition(position);
        return footnotePlaceable;
    }

    /**
     * Keeps the caller's closing type and text. Text that is not a footnote tag makes
     * getFootnotePosition throw, so no placeable is returned for it.
     */
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String value, String uniqueId) {
        FootnotePlaceable footnotePlaceable = new FootnotePlaceable(closingType, value, uniqueId);
        footnotePlaceable.setFootnotePosition(getFootnotePosition(value));
        return footnotePlaceable;
    }

    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            PlaceableContentBuilder.PlaceableContent content, String uniqueId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String uniqueId) {
        throw new UnsupportedOperationException();
    }

    /**
     * Because of the anchors, only a value that is exactly one footnote tag with a digit position
     * returns true. Text before the tag, or a non-numeric position, gives false.
     */
    public boolean match(String value) {
        Matcher matcher = getRegex().matcher(value);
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
     * Text that does not match throws a RuntimeException with a message from Messages. A position
     * too large for an int makes parseInt throw NumberFormatException.
     */
    private int getFootnotePosition(String value) {
        Matcher matcher = getRegex().matcher(value);
        if (matcher.find()) {
            return Integer.parseInt(matcher.group(1));
        }
        throw new RuntimeException(Messages.getString("FootnotePlaceableType.1")); //$NON-NLS-1$
    }

    private String getPlaceableText(int position) {
        return String.format(getValue(), position);
    }

    private Pattern getRegex() {
        return _regex;
    }

    private String getValue() {
        return _value;
    }
}
