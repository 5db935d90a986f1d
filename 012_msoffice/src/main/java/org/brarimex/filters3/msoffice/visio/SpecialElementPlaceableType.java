/*
 * A single-constant enum that builds special-element placeables and converts between their tag
 * text and SpecialElementInfo. createSpecialElementPlaceable formats the tag from a type and a
 * value, while the three-argument createPlaceable parses an existing tag back into its type and
 * value with the regex. Both produce a STANDALONE placeable with its info already set. The other
 * two createPlaceable overloads throw UnsupportedOperationException.
 */
package org.brarimex.filters3.msoffice.visio;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public enum SpecialElementPlaceableType implements PlaceableType {
    /**
     * The format string and the regex mirror each other: type "fld" with value 3 formats to
     * <SpecialElement type="fld" value="3"/>, and the regex captures "fld" as group 1 and "3" as
     * group 2.
     */
    SPECIAL_ELEMENT(
            "<SpecialElement type=\"%s\" value=\"%d\"/>", //$NON-NLS-1$
            Pattern.compile("<SpecialElement type=\"(.+)\" value=\"(.+)\"/>")); //$NON-NLS-1$

    /**
     * Returned by type() and used as the placeable type of every SpecialElementPlaceable.
     */
    public static final String SPECIAL_ELEMENT_PLACEABLE_TYPE = "x-specialElement"; //$NON-NLS-1$

    private String _value;
    private Pattern _regex;

    private SpecialElementPlaceableType(String value, Pattern pattern) {
        _value = value;
        _regex = pattern;
    }

    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            PlaceableContentBuilder.PlaceableContent content, String index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            String placeableText) {
        throw new UnsupportedOperationException();
    }

    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            String placeableText, String index) {
        SpecialElementInfo info = getSpecialElementInfo(placeableText);
        // The closingType argument is ignored; a special element is always built as STANDALONE.
        SpecialElementPlaceable specialElementPlaceable = new SpecialElementPlaceable(
                PlaceableClosingType.STANDALONE, placeableText, index);
        specialElementPlaceable.setInfo(info);
        return specialElementPlaceable;
    }

    public TypedPlaceable createSpecialElementPlaceable(String type, int value,
            String index) {
        String specialPlaceableText = getPlaceableText(type, value);
        SpecialElementPlaceable specialElementPlaceable = new SpecialElementPlaceable(
                PlaceableClosingType.STANDALONE, specialPlaceableText, index);
        SpecialElementInfo info = new SpecialElementInfo(value, type);
        specialElementPlaceable.setInfo(info);
        return specialElementPlaceable;
    }

    public String type() {
        return SPECIAL_ELEMENT_PLACEABLE_TYPE;
    }

    private String getPlaceableText(String type, int value) {
        return String.format(getValue(), type, value);
    }

    private Pattern getRegex() {
        return _regex;
    }

    private SpecialElementInfo getSpecialElementInfo(String placeableText) {
        Matcher matcher = getRegex().matcher(placeableText);
        if (matcher.find()) {
            String type = matcher.group(1);
            // Integer.valueOf throws NumberFormatException if the captured value is not an
            // integer.
            int value = Integer.valueOf(matcher.group(2));
            return new SpecialElementInfo(value, type);
        }
        // With no match, null is returned, so the placeable built from this text carries a null
        // info.
        return null;
    }

    private String getValue() {
        return _value;
    }
}
