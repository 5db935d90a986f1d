/*
 * A placeable that carries, besides the closing type, text, type holder and id it hands to
 * TypedPlaceable, the InlineComponentType it stands for. The constructor does not set that type;
 * InlineComponentPlaceableType fills it in with setComponentType right after building the object.
 */
package org.brarimex.filters3.framemaker2.placeables;

import org.brarimex.filters3.framemaker2.elements.InlineComponent.InlineComponentType;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class InlineComponentPlaceable extends TypedPlaceable {

    /**
     * Stays null until setComponentType is called. It can also be null when the tag text could not
     * be parsed back into a type.
     */
    private InlineComponentType _componentType;

    public InlineComponentPlaceable(final PlaceableClosingType closingType, final String value,
                                    final PlaceableTypeHolder holder, final String id) {
        super(closingType, value, holder, id);
    }

    public InlineComponentType getComponentType() {
        return _componentType;
    }

    public void setComponentType(final InlineComponentType componentType) {
        _componentType = componentType;
    }
}
