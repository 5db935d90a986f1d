/*
 * Singleton factory for x-mifTextInsetContent placeables. It passes the caller's closing type and
 * any value straight to TextInsetContentPlaceable, without writing or parsing tag text. This
 * differs from the tag-based factories, which force STANDALONE. Only creation from a
 * PlaceableContent is unsupported.
 */
package org.brarimex.filters3.framemaker2.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder.PlaceableContent;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class TextInsetContentPlaceableType implements PlaceableType {

    private static final String PLACEABLE_TYPE = "x-mifTextInsetContent";

    /**
     * Created on the first getInstance call and shared by all later callers.
     */
    private static TextInsetContentPlaceableType _textInsetContentPlaceableType;

    public static TextInsetContentPlaceableType getInstance() {
        if (_textInsetContentPlaceableType == null) {
            _textInsetContentPlaceableType = new TextInsetContentPlaceableType();
        }

        return _textInsetContentPlaceableType;
    }

    private TextInsetContentPlaceableType() {
    }

    @Override
    public TypedPlaceable createPlaceable(final PlaceableClosingType closingType,
                                          final PlaceableContent placeableBuilder, final String patternId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TypedPlaceable createPlaceable(final PlaceableClosingType closingType, final String patternId) {
        // Unlike the tag-based factories, this keeps the closing type the caller passes in.
        return new TextInsetContentPlaceable(closingType, PlaceableTypeHolder.createInstance(PLACEABLE_TYPE),
                patternId);
    }

    @Override
    public TypedPlaceable createPlaceable(final PlaceableClosingType closingType, final String value,
                                          final String patternId) {
        // The value is stored without any check of its form.
        return new TextInsetContentPlaceable(closingType, value, PlaceableTypeHolder.createInstance(PLACEABLE_TYPE),
                patternId);
    }

    @Override
    public String type() {
        return PLACEABLE_TYPE;
    }

}
