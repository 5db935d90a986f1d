/*
 * Placeable that carries a SymbolInfo next to its text; the info is null until setSymbolInfo runs,
 * and can stay null when the factory could not parse the text.
 */
package org.brarimex.filters3.msoffice.common;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class SymbolPlaceable extends TypedPlaceable {

    private SymbolInfo _symbolInfo;

    public SymbolPlaceable(PlaceableClosingType closingType, String value, PlaceableTypeHolder type, String id) {
        super(closingType, value, type, id);
    }

    public SymbolInfo getSymbolInfo() {
        return _symbolInfo;
    }

    public void setSymbolInfo(SymbolInfo symbolInfo) {
        _symbolInfo = symbolInfo;
    }
}
