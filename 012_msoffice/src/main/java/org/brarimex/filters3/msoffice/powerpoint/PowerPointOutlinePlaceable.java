/*
 * Typed placeable for outline tags that carries the outline settings alongside its text. The
 * settings stay null until setOutlineInfo is called, and the type's createPlaceable methods always
 * call it.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class PowerPointOutlinePlaceable extends TypedPlaceable {

	private AbstractPortionOutlineInfo _outlineInfo;

	public PowerPointOutlinePlaceable(PlaceableClosingType closingType, String text, PlaceableTypeHolder type, String index) {
		super(closingType, text, type, index);
	}

	public AbstractPortionOutlineInfo getOutlineInfo() {
		return _outlineInfo;
	}

	public void setOutlineInfo(AbstractPortionOutlineInfo outlineInfo) {
		this._outlineInfo = outlineInfo;
	}
}
