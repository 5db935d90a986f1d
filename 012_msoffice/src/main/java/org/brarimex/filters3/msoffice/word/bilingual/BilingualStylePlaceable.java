/*
 * Placeable that records which bilingual style position it stands for, next to the text, type and
 * data reference that TypedPlaceable holds.
 */
package org.brarimex.filters3.msoffice.word.bilingual;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class BilingualStylePlaceable extends TypedPlaceable
{
	/**
	 * Stays 0 until setBilingualStylePosition is called; BilingualStylePlaceableType sets it in
	 * both of its working factories.
	 */
	private int _bilingualStylePosition;

	public BilingualStylePlaceable(PlaceableClosingType closingType,
			String placeableText, PlaceableTypeHolder placeableType,
			String dataReference)
	{
		super(closingType, placeableText, placeableType, dataReference);
	}

	public int getBilingualStylePosition()
	{
		return _bilingualStylePosition;
	}

	public void setBilingualStylePosition(int bilingualStylePosition)
	{
		_bilingualStylePosition = bilingualStylePosition;
	}
}
