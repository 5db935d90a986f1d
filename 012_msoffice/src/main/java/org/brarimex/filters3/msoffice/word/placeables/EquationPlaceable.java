/*
 * A typed placeable for an equation, always registered under the x-equation type. It carries an
 * EquationInfo holding the equation's plain content and position, which EquationPlaceableType
 * either builds the text from or parses out of it.
 */
package org.brarimex.filters3.msoffice.word.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class EquationPlaceable extends TypedPlaceable {

    /**
     * Null until setEquationInfo is called. It also stays null when EquationPlaceableType is given
     * text that does not match its equation pattern.
     */
    private EquationInfo _equationInfo;

    public EquationPlaceable(PlaceableClosingType closingType, String value, String uniqueId) {
        super(closingType, value,
                PlaceableTypeHolder.createInstance(EquationPlaceableType.EQUATION_PLACEABLE_TYPE), uniqueId);
    }

    public EquationInfo getEquationInfo() {
        return _equationInfo;
    }

    public void setEquationInfo(EquationInfo equationInfo) {
        _equationInfo = equationInfo;
    }
}
