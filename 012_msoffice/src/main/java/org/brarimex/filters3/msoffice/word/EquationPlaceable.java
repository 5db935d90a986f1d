/*
 * Placeable for an equation marker, registered under the equation type string. It keeps the
 * decoded EquationInfo, so callers reach the content and position without reparsing the marker
 * text.
 */
package org.brarimex.filters3.msoffice.word;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class EquationPlaceable extends TypedPlaceable {
    /**
     * Null until setEquationInfo is called, and left null when the marker text did not match the
     * equation pattern.
     */
    private EquationInfo _equationInfo;

    public EquationPlaceable(PlaceableClosingType closingType, String content,
            String target) {
        super(closingType, content, PlaceableTypeHolder
                .createInstance(EquationPlaceableType.EQUATION_PLACEABLE_TYPE),
                target);
    }

    public EquationInfo getEquationInfo() {
        return _equationInfo;
    }

    public void setEquationInfo(EquationInfo equationInfo) {
        _equationInfo = equationInfo;
    }
}
