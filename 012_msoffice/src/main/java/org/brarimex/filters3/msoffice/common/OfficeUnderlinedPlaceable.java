/*
 * A typed placeable of type "x-underlined" that passes its closing type, text and index to the
 * superclass and carries an integer underline kind, which is 0 until setUnderlinedType is called.
 */
package org.brarimex.filters3.msoffice.common;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class OfficeUnderlinedPlaceable extends TypedPlaceable {

	public OfficeUnderlinedPlaceable(final PlaceableClosingType closingType, final String text, final String index) {
		super(closingType, text, PlaceableTypeHolder.createInstance("x-underlined"), index);
	}
	
	private int _underlinedType;
	
	public int getUnderlinedType() {
		return _underlinedType;
	}

	public void setUnderlinedType(final int underlinedType) {
		this._underlinedType = underlinedType;
	}
	
}
