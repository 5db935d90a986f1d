/*
 * Singleton factory for x-mifTextFrameId placeables, whose text is a <mifTextFrameId id="...">
 * tag. One createPlaceable overload wraps a bare frame id into that tag. The closingType overload
 * reads the id back out of finished tag text. Both yield a STANDALONE TextFramePlaceable with the
 * id set. Creation from a PlaceableContent, or with no value, throws
 * UnsupportedOperationException.
 */
package org.brarimex.filters3.framemaker2.placeables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder.PlaceableContent;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class TextFramePlaceableType implements PlaceableType {

    private static final String PLACEABLE_TYPE = "x-mifTextFrameId";
    private static final String STANDALONE = "<mifTextFrameId id=\"%s\">";
    private static final Pattern REGEX = Pattern.compile("^<mifTextFrameId id=\"(.*)\">$");

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static TextFramePlaceableType _textFramePlaceableType;

    public static TextFramePlaceableType getInstance() {
        if (_textFramePlaceableType == null) {
            _textFramePlaceableType = new TextFramePlaceableType();
        }

        return _textFramePlaceableType;
    }

    private TextFramePlaceableType() {
    }

    @Override
    public TypedPlaceable createPlaceable(final PlaceableClosingType closingType,
                                          final PlaceableContent placeableBuilder, final String patternId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TypedPlaceable createPlaceable(final PlaceableClosingType closingType, final String patternId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TypedPlaceable createPlaceable(final PlaceableClosingType closingType, final String value,
                                          final String patternId) {
        // The closingType argument is not used, and value must be full tag text for the id to be
        // found.
        final TextFramePlaceable textFramePlaceable = new TextFramePlaceable(PlaceableClosingType.STANDALONE, value,
                PlaceableTypeHolder.createInstance(PLACEABLE_TYPE), patternId);
        textFramePlaceable.setTextFrameId(getTextFrameId(value));
        return textFramePlaceable;
    }

    /**
     * Takes a bare id. For 7, the text is <mifTextFrameId id="7"> and the stored id is 7.
     */
    public TypedPlaceable createPlaceable(final String textFrameId, final String patternId) {
        final TextFramePlaceable textFramePlaceable = new TextFramePlaceable(PlaceableClosingType.STANDALONE,
                createPlaceableText(textFrameId), PlaceableTypeHolder.createInstance(PLACEABLE_TYPE), patternId);
        textFramePlaceable.setTextFrameId(textFrameId);
        return textFramePlaceable;
    }

    @Override
    public String type() {
        return PLACEABLE_TYPE;
    }

    private String createPlaceableText(final String frameId) {
        return String.format(STANDALONE, frameId);
    }

    /**
     * Returns empty text, not null, when value is not exactly one matching tag. For
     * <mifTextFrameId id="7">, it returns 7.
     */
    private String getTextFrameId(final String value) {
        final Matcher matcher = REGEX.matcher(value);
        if (matcher.find()) {
            return matcher.group(1);
        }

        return "";
    }

}
