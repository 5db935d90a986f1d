/*
 * Maps each character style to the ctype string written for it and builds StylePlaceable objects
 * of that type. The two shorter createPlaceable overloads both delegate to the content-based one.
 */
package org.brarimex.foundation3.placeables;

/**
 * The character style placeable types; each is read back as a {@link StylePlaceable}.
 */
public enum StylePlaceableType implements PlaceableType {
    BOLD("bold"), ITALIC("italic"), UNDERLINED("underlined"), STRIKE_THROUGH("x-strike-through"),
    DOUBLE_STRIKE_THROUGH("x-double-strike"), SUBSCRIPT("x-sub"), SUPERSCRIPT("x-sup"), ALL_CAPS("x-all-caps"),
    SMALL_CAPS("x-small-caps"), EMBOSS("x-emboss"), ENGRAVE("x-engrave"), OUTLINE("x-outline"),
    SHADOW("x-shadow");

    private final String _type;

    StylePlaceableType(String type) {
        _type = type;
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            PlaceableContentBuilder.PlaceableContent placeableContent, String placeableIndex) {
        // A new holder is built from the constant's string for each placeable. A null content
        // becomes an empty content in UniversalPlaceable, so such a placeable is written as bx, ex
        // or x.
        return new StylePlaceable(closingType, placeableContent, PlaceableTypeHolder.createInstance(_type),
                placeableIndex);
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String placeableIndex) {
        // The cast is needed because a bare null would match both the content overload and the
        // String overload.
        return createPlaceable(closingType, (PlaceableContentBuilder.PlaceableContent) null, placeableIndex);
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String placeableText,
            String placeableIndex) {
        return createPlaceable(closingType, new PlaceableContentBuilder.PlaceableContent(placeableText),
                placeableIndex);
    }

    @Override
    public String type() {
        return _type;
    }
}
