/*
 * Writes and reads hidden-text markers of the form <hidden text="..."/>. createPlaceable(String,
 * String) formats the marker from raw text. The three-argument overload recovers the text from a
 * marker with the regex. Both build a HiddenPlaceable with the hidden-text type holder. The
 * builder-content overload and the two-argument overload throw UnsupportedOperationException.
 */
package org.brarimex.filters3.msoffice.word;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public enum HiddenPlaceableType implements PlaceableType {
    /**
     * DOTALL lets the captured text span line breaks. The (.+) group needs at least one character,
     * so a marker made from empty text is not read back.
     */
    HIDDEN_TEXT("<hidden text=\"%s\"/>", Pattern.compile("^<hidden text=\"(.+)\"/>$", Pattern.DOTALL));

    private static final String HIDDEN_TEXT_PLACEABLE_TYPE = "x-hiddenText";

    private Pattern _regex;

    private String _value;

    private HiddenPlaceableType(final String value, Pattern regex) {
        _value = value;
        _regex = regex;
    }

    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            PlaceableContentBuilder.PlaceableContent placeableContent, String target) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String target) {
        throw new UnsupportedOperationException();
    }

    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String placeableText, String target) {

        final HiddenPlaceable hiddenPlaceable = new HiddenPlaceable(closingType, placeableText,
                PlaceableTypeHolder.createInstance(HiddenPlaceableType.HIDDEN_TEXT_PLACEABLE_TYPE), target);

        hiddenPlaceable.setHiddenText(getHiddenText(placeableText));

        return hiddenPlaceable;
    }

    /**
     * The text goes into the marker unescaped. For "note" the content is <hidden text="note"/>,
     * and the closing type is standalone.
     */
    public TypedPlaceable createPlaceable(String hiddenText, String target) {
        final String placeableText = getPlaceableText(hiddenText);

        final HiddenPlaceable hiddenPlaceable = new HiddenPlaceable(PlaceableClosingType.STANDALONE, placeableText,
                PlaceableTypeHolder.createInstance(HiddenPlaceableType.HIDDEN_TEXT_PLACEABLE_TYPE), target);

        hiddenPlaceable.setHiddenText(hiddenText);

        return hiddenPlaceable;
    }

    public String type() {
        return HIDDEN_TEXT_PLACEABLE_TYPE;
    }

    /**
     * Returns null when the text is not a complete marker. The greedy group takes everything up to
     * the final closing quote.
     */
    private String getHiddenText(String placeableText) {
        Matcher matcher = regex().matcher(placeableText);

        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    private String getPlaceableText(String hiddenText) {
        String placeableText = String.format(value(), hiddenText);

        return placeableText;
    }

    private Pattern regex() {
        return _regex;
    }

    private String value() {
        return _value;
    }
}
