/*
 * Singleton factory for x-mifMarker placeables, whose text is one standalone tag carrying a
 * marker's type, type name and text as three quoted attributes. Starting from a MarkerInfo,
 * createPlaceableText fills the tag. Starting from tag text, createMarkerInfo splits it back into
 * a new MarkerInfo with REGEX. Both routes give a MarkerPlaceable with STANDALONE closing type.
 * The overloads with a PlaceableContent or with no value throw UnsupportedOperationException.
 */
package org.brarimex.filters3.framemaker2.placeables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder.PlaceableContent;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class MarkerPlaceableType implements PlaceableType {

    /**
     * The attribute order here must match the group order in REGEX: type, typeName, text.
     * Otherwise parsing a generated tag would put values into the wrong fields.
     */
    private static final String STANDALONE = "<mifMarker type=\"%s\" typeName=\"%s\" text=\"%s\">";
    private static final String PLACEABLE_TYPE = "x-mifMarker";
    private static final Pattern REGEX = Pattern
            .compile("^<mifMarker type=\"(.*)\" typeName=\"(.*)\" text=\"(.*)\">$");

    private static MarkerPlaceableType _markerPlaceableType;

    public static MarkerPlaceableType getInstance() {
        if (_markerPlaceableType == null) {
            _markerPlaceableType = new MarkerPlaceableType();
        }

        return _markerPlaceableType;
    }

    private MarkerPlaceableType() {
    }

    /**
     * The given MarkerInfo object itself is stored, so later changes to it show up in the
     * placeable but not in its already-written text.
     */
    public TypedPlaceable createPlaceable(final MarkerInfo markerInfo, final String patternId) {
        final MarkerPlaceable markerPlaceable = new MarkerPlaceable(PlaceableClosingType.STANDALONE,
                createPlaceableText(markerInfo), PlaceableTypeHolder.createInstance(PLACEABLE_TYPE), patternId);
        markerPlaceable.setMarkerInfo(markerInfo);
        return markerPlaceable;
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
        // The closingType argument is not used; the placeable is always STANDALONE.
        final MarkerPlaceable markerPlaceable = new MarkerPlaceable(PlaceableClosingType.STANDALONE, value,
                PlaceableTypeHolder.createInstance(PLACEABLE_TYPE), patternId);
        markerPlaceable.setMarkerInfo(createMarkerInfo(value));
        return markerPlaceable;
    }

    @Override
    public String type() {
        return PLACEABLE_TYPE;
    }

    /**
     * Returns null unless the whole value matches the tag; a new MarkerInfo is built only on a
     * match. For <mifMarker type="1" typeName="Index" text="foo">, groups 1 to 3 are 1, Index and
     * foo.
     */
    private MarkerInfo createMarkerInfo(final String value) {
        final Matcher matcher = REGEX.matcher(value);
        if (matcher.find()) {
            final MarkerInfo markerInfo = new MarkerInfo();
            markerInfo.setType(matcher.group(1));
            markerInfo.setTypeName(matcher.group(2));
            markerInfo.setText(matcher.group(3));
            return markerInfo;
        }

        return null;
    }

    private String createPlaceableText(final MarkerInfo markerInfo) {
        // String.format writes a null field as the literal text null, and REGEX would later read
        // that back as the string null, not as a null value.
        return String.format(STANDALONE, markerInfo.getType(), markerInfo.getTypeName(), markerInfo.getText());
    }
}
