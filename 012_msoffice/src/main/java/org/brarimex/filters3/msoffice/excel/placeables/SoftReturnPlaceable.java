/*
 * Builds a soft return placeable that carries no text, only a closing type, an index and the
 * x-softReturn type name from SoftReturnPlaceableType.
 */
package org.brarimex.filters3.msoffice.excel.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

/**
 * Soft return placeable
 */
public class SoftReturnPlaceable extends TypedPlaceable {
	
	/**
	 * SoftReturnPlaceableType checks that the closing type is standalone before calling this; the
	 * constructor does no check itself.
	 */
	public SoftReturnPlaceable(final PlaceableClosingType closingType,
			final String placeableIndex)
	{
		super(closingType, PlaceableTypeHolder
				.createInstance(SoftReturnPlaceableType.SOFT_RETURN_PLACEABLE_TYPE), placeableIndex);
	}
}
