/*
 * Builds hidden-text placeables in two directions. From raw hidden text, it wraps the text in a
 * hidden tag. From an existing tag string, it pulls the text back out with the matching pattern.
 * Both paths return a HiddenPlaceable whose type holder is created from the same x-hiddenText name
 * and whose hidden text is set after construction. The overloads that take structured content or
 * no text throw, so only the string-based ones can be used.
 */
package org.brarimex.filters3.msoffice.word.placeables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public enum HiddenPlaceableType implements PlaceableType {
    /**
     * The greedy capture with DOTALL reaches the last quote before the closing slash and spans
     * line breaks. An empty capture does not match, so a tag with empty text parses to null hidden
     * text.
     */
    HIDDEN_TEXT("<hidden text=\"%s\"/>", Pattern.compile("^<hidden text=\"(.+)\"/>$", Pattern.DOTALL));

    private static final String HIDDEN_TEXT_PLACEABLE_TYPE = "x-hiddenText";
    
    private String _value;
    private Pattern _regex;

    private HiddenPlaceableType(String value, Pattern regex) {
        _value = value;
        _regex = regex;
    }

    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
                                          PlaceableContentBuilder.PlaceableContent placeableContent, String index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String index) {
        throw new UnsupportedOperationException();
    }

    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String text, String index) {
        HiddenPlaceable hiddenPlaceable = new HiddenPlaceable(closingType, text,
                PlaceableTypeHolder.createInstance(HIDDEN_TEXT_PLACEABLE_TYPE), index);
        hiddenPlaceable.setHiddenText(getHiddenText(text));
        return hiddenPlaceable;
    }

    /**
     * The result is always standalone, and the text is inserted as is. For example, abc gives
     * placeable text <hidden text="abc"/> and hidden text abc.
     */
    public TypedPlaceable createPlaceable(String text, String index) {
        String placeableText = getPlaceableText(text);
        HiddenPlaceable hiddenPlaceable = new HiddenPlaceable(PlaceableClosingType.STANDALONE, placeableText,
                PlaceableTypeHolder.createInstance(HIDDEN_TEXT_PLACEABLE_TYPE), index);
        hiddenPlaceable.setHiddenText(text);
        return hiddenPlaceable;
    }

    public String type() {
        return HIDDEN_TEXT_PLACEABLE_TYPE;
    }

    /**
     * Returns null when the text is not one whole hidden tag, so the placeable is left without
     * hidden text.
     */
    private String getHiddenText(String placeableText) {
        Matcher matcher = regex().matcher(placeableText);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    private String getPlaceableText(String text) {
        return String.format(value(), text);
    }

    private Pattern regex() {
        return _regex;
    }

    private String value() {
        return _value;
    }
}
