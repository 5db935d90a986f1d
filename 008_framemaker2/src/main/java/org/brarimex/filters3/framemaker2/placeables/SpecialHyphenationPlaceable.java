/*
 * Placeable that keeps two strings: the tag text passed to TypedPlaceable, and a separate _value
 * holding only the hyphenation value that was wrapped into or read out of that tag.
 */
package org.brarimex.filters3.framemaker2.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class SpecialHyphenationPlaceable extends TypedPlaceable {

    /**
     * Different from the constructor's value argument, which is the full tag text; this field
     * holds only the attribute content.
     */
    private String _value;

    public SpecialHyphenationPlaceable(final PlaceableClosingType closingType, final String value,
                                       final PlaceableTypeHolder holder, final String id) {
        super(closingType, value, holder, id);
    }

    public String getValue() {
        return _value;
    }

    public void setValue(final String value) {
        _value = value;
    }
}
