/*
 * Singleton factory for x-regex placeables, whose text is a <mifRegex captured="..."> tag.
 * createPlaceable(value, patternId) wraps a raw captured string into the tag. The three-argument
 * override parses an existing tag to get the string back. Both produce a STANDALONE RegexPlaceable
 * with the captured string set. The overloads with a PlaceableContent or with no value throw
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

public class RegexPlaceableType implements PlaceableType {

    /**
     * Public, unlike the tag constants, so other classes can refer to this type name.
     */
    public static final String PLACEABLE_TYPE = "x-regex";
    private static final String STANDALONE = "<mifRegex captured=\"%s\">";
    private static final Pattern REGEX = Pattern.compile("^<mifRegex captured=\"(.*)\">$");

    private static RegexPlaceableType _regexPlaceableType;

    public static RegexPlaceableType getInstance() {
        if (_regexPlaceableType == null) {
            _regexPlaceableType = new RegexPlaceableType();
        }

        return _regexPlaceableType;
    }

    private RegexPlaceableType() {
    }

    @Override
    public TypedPlaceable createPlaceable(final PlaceableClosingType closingType, final String patternId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TypedPlaceable createPlaceable(final PlaceableClosingType closingType,
                                          final PlaceableContent placeableBuilder, final String patternId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TypedPlaceable createPlaceable(final PlaceableClosingType closingType, final String value,
                                          final String patternId) {
        // closingType is ignored here.
        final RegexPlaceable regexPlaceable = new RegexPlaceable(PlaceableClosingType.STANDALONE, value,
                PlaceableTypeHolder.createInstance(PLACEABLE_TYPE), patternId);
        regexPlaceable.setCaptured(getCapturedText(value));
        return regexPlaceable;
    }

    /**
     * Here value is the captured string itself, not tag text. It is wrapped with STANDALONE and
     * also stored unchanged as the captured string. Passing a full tag would nest it inside a
     * second tag.
     */
    public TypedPlaceable createPlaceable(final String value, final String patternId) {
        final RegexPlaceable regexPlaceable = new RegexPlaceable(PlaceableClosingType.STANDALONE,
                createPlaceableText(value), PlaceableTypeHolder.createInstance(PLACEABLE_TYPE), patternId);
        regexPlaceable.setCaptured(value);
        return regexPlaceable;
    }

    @Override
    public String type() {
        return PLACEABLE_TYPE;
    }

    private String createPlaceableText(final String captured) {
        return String.format(STANDALONE, captured);
    }

    /**
     * Returns empty text, not null, when value is not a whole tag. Example: <mifRegex
     * captured="a">b"> gives a">b, because the greedy group stretches to the last quote before the
     * closing >.
     */
    private String getCapturedText(final String value) {

        final Matcher matcher = REGEX.matcher(value);
        if (matcher.find()) {
            return matcher.group(1);
        }

        return "";
    }

}
