/*
 * Is a typed placeable that also carries the underline info it was built from or parsed from; the
 * info stays null until setUnderlineInfo is called.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class PowerPointUnderlinePlaceable  extends TypedPlaceable{

	private PowerPointUnderlineInfo _underlineInfo;

	public PowerPointUnderlinePlaceable(PlaceableClosingType closingType, String text, PlaceableTypeHolder type, String index) {
		super(closingType, text, type, index);
	}

	public PowerPointUnderlineInfo getUnderlineInfo() {
		return _underlineInfo;
	}

	public void setUnderlineInfo(PowerPointUnderlineInfo underlineInfo) {
		this._underlineInfo = underlineInfo;
	}

}
