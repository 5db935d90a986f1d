/*
 * A single-constant enum that builds and recognises endnote placeables of the form <endnote
 * position="N"/>. A position is formatted through the template into a standalone placeable, and
 * text is parsed back into a position with the anchored pattern. match lets callers test text
 * before asking for a placeable. The overloads taking no position or text throw
 * UnsupportedOperationException.
 */
package org.brarimex.filters3.msoffice.word.placeables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.filters3.msoffice.word.Messages;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public enum EndnotePlaceableType implements PlaceableType {
    ENDNOTE("<endnote position=\"%d\"/>", Pattern.compile("^<endnote position=\"(\\d+)\"/>$"));

    public static final String ENDNOTE_PLACEABLE_TYPE = "x-endnote";

    private String _value;
    private Pattern _regex;

    private EndnotePlaceableType(String value, Pattern regex) {
        _regex = regex;
        _value = value;
    }

    /**
     * Example: ENDNOTE.createPlaceable(7, id) gives the text <endnote position="7"/>, a standalone
     * closing type and an endnote position of 7.
     */
    public TypedPlaceable createPlaceable(int position, String uniqueId) {
        EndnotePlaceable endnotePlaceable = new EndnotePlaceable(PlaceableClosingType.STANDALONE,
                getPlaceableText(position), uniqueId);
        endnotePlaceable.setEndnotePosition(position);
        return endnotePlaceable;
    }

    /**
     * Keeps the caller's closing type and text. Text that is not an endnote tag makes
     * getEndnotePosition throw, so no placeable is returned for it.
     */
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String value, String uniqueId) {
        EndnotePlaceable endnotePlaceable = new EndnotePlaceable(closingType, value, uniqueId);
        endnotePlaceable.setEndnotePosition(getEndnotePosition(value));
        return endnotePlaceable;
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
     * The pattern is anchored at both ends, so <endnote position="7"/> matches while the same tag
     * with text in front of it does not. A non-numeric position also fails.
     */
    public boolean match(String value) {
        Matcher matcher = getRegex().matcher(value);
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
     * Text that does not match throws a RuntimeException with a message from Messages. A position
     * too large for an int makes parseInt throw NumberFormatException.
     */
    private int getEndnotePosition(String value) {
        Matcher matcher = getRegex().matcher(value);
        if (matcher.find()) {
            return Integer.parseInt(matcher.group(1));
        }
        throw new RuntimeException(Messages.getString("EndnotePlaceableType.1")); //$NON-NLS-1$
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
