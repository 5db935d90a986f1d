/*
 * Singleton factory for x-mifSpecialHyphenation placeables, whose text is a <mifSpecialHyphenation
 * value="..."> tag. createPlaceable(value, patternId) wraps a bare value into that tag. The
 * three-argument override takes finished tag text and extracts the value with REGEX. Both give a
 * STANDALONE SpecialHyphenationPlaceable whose _value holds the bare value. The overloads with a
 * PlaceableContent or with no value throw UnsupportedOperationException.
 */
package org.brarimex.filters3.framemaker2.placeables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder.PlaceableContent;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class SpecialHyphenationPlaceableType implements PlaceableType {

    private static final String PLACEABLE_TYPE = "x-mifSpecialHyphenation";
    /**
     * Its %s and the group in REGEX mark the same spot, so text written from this format can be
     * parsed back by REGEX.
     */
    private static final String STANDALONE = "<mifSpecialHyphenation value=\"%s\">";
    private static final Pattern REGEX = Pattern.compile("^<mifSpecialHyphenation value=\"(.*)\">$");

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static SpecialHyphenationPlaceableType _specialHyphenationPlaceableType;

    public static SpecialHyphenationPlaceableType getInstance() {
        if (_specialHyphenationPlaceableType == null) {
            _specialHyphenationPlaceableType = new SpecialHyphenationPlaceableType();
        }

        return _specialHyphenationPlaceableType;
    }

    private SpecialHyphenationPlaceableType() {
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
        // The closingType argument is ignored, and value is taken to be full tag text.
        final SpecialHyphenationPlaceable specialHyphenationPlaceable = new SpecialHyphenationPlaceable(
                PlaceableClosingType.STANDALONE, value, PlaceableTypeHolder.createInstance(PLACEABLE_TYPE),
                patternId);
        // Stores empty text when value is not a matching tag.
        specialHyphenationPlaceable.setValue(getValue(value));
        return specialHyphenationPlaceable;
    }

    /**
     * The value here is the bare hyphenation value. For x, the placeable text becomes
     * <mifSpecialHyphenation value="x"> and the stored value is x.
     */
    public TypedPlaceable createPlaceable(final String value, final String patternId) {
        final SpecialHyphenationPlaceable specialHyphenationPlaceable = new SpecialHyphenationPlaceable(
                PlaceableClosingType.STANDALONE, createPlaceableText(value),
                PlaceableTypeHolder.createInstance(PLACEABLE_TYPE), patternId);
        specialHyphenationPlaceable.setValue(value);
        return specialHyphenationPlaceable;
    }

    @Override
    public String type() {
        return PLACEABLE_TYPE;
    }

    private String createPlaceableText(final String value) {
        return String.format(STANDALONE, value);
    }

    /**
     * Returns group 1 when the whole string matches, and empty text otherwise. The greedy group
     * runs to the last quote before the final >.
     */
    private String getValue(final String value) {
        final Matcher matcher = REGEX.matcher(value);
        if (matcher.find()) {
            return matcher.group(1);
        }

        return "";
    }

}
