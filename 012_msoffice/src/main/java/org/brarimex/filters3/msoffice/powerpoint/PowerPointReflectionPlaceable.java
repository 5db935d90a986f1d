/*
 * Carries a PowerPointReflectionInfo next to the placeable data kept by TypedPlaceable; the
 * constructor leaves the info unset and the type enum attaches it afterwards.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class PowerPointReflectionPlaceable extends TypedPlaceable {

	/**
	 * Stays null when the placeable was built from text that did not match the open-tag pattern.
	 */
	private PowerPointReflectionInfo _reflectionInfo;

	public PowerPointReflectionPlaceable(PlaceableClosingType closingType,
			String text, PlaceableTypeHolder type, String index) {
		super(closingType, text, type, index);
	}

	public PowerPointReflectionInfo getReflectionInfo() {
		return _reflectionInfo;
	}

	public void setReflectionInfo(PowerPointReflectionInfo reflectionInfo) {
		_reflectionInfo = reflectionInfo;
	}

}
