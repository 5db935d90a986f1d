/*
 * Creates InlineComponentEndPlaceable objects of type x-mifInlineComponentEnd through one shared
 * instance. Nothing is parsed: the closing type and text are passed through unchanged. Unlike the
 * other placeable types here, it also supports creation without text, and only creation from
 * PlaceableContent is unsupported.
 */
package org.brarimex.filters3.framemaker2.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class InlineComponentEndPlaceableType implements PlaceableType {

    private static final String PLACEABLE_TYPE = "x-mifInlineComponentEnd";

    private static InlineComponentEndPlaceableType _inlineComponentEndPlaceableType;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static InlineComponentEndPlaceableType getInstance() {
        if (_inlineComponentEndPlaceableType == null) {
            _inlineComponentEndPlaceableType = new InlineComponentEndPlaceableType();
        }
        return _inlineComponentEndPlaceableType;
    }

    private InlineComponentEndPlaceableType() {

    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            PlaceableContentBuilder.PlaceableContent placeableContent, String id) {
        throw new UnsupportedOperationException();
    }

    /**
     * Among these placeable types, this is the only one whose factory accepts no text, and it uses
     * the constructor without text.
     */
    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String id) {
        return new InlineComponentEndPlaceable(closingType, PlaceableTypeHolder
                .createInstance(PLACEABLE_TYPE), id);
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            String text, String id) {
        // The text is kept as given, with no check of its form.
        return new InlineComponentEndPlaceable(closingType, text, PlaceableTypeHolder
                .createInstance(PLACEABLE_TYPE), id);
    }

    @Override
    public String type() {
        return PLACEABLE_TYPE;
    }
}
