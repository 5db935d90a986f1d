/*
 * A placeable of type x-paraDifferences that can carry parsed paragraph-format differences
 * alongside its text.
 */
package org.brarimex.filters3.msoffice.visio;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class ParaDifferencesPlaceable extends TypedPlaceable
{
	/**
	 * Set by ParaDifferencesPlaceableType only for an opening placeable whose text matched the
	 * pattern; closing placeables leave it null.
	 */
	private DiagramParaFormatInfo _differences;

	public ParaDifferencesPlaceable(PlaceableClosingType closingType,
			String placeableText,
			String index)
	{
		super(closingType, placeableText, PlaceableTypeHolder.createInstance(ParaDifferencesPlaceableType.PARA_DIFFERENCES), index);
	}

	public DiagramParaFormatInfo getDifferences()
	{
		return _differences;
	}

	public void setDifferences(DiagramParaFormatInfo differences)
	{
		_differences = differences;
	}
}
