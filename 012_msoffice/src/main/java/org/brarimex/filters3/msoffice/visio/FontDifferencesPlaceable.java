/*
 * A placeable of type x-fontDifferences that can carry parsed character-format differences
 * alongside its text.
 */
package org.brarimex.filters3.msoffice.visio;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class FontDifferencesPlaceable extends TypedPlaceable
{
	/**
	 * Set by FontDifferencesPlaceableType only for an opening placeable whose text matched the
	 * pattern; closing placeables leave it null.
	 */
	private DiagramCharFormatInfo _differences;

	public FontDifferencesPlaceable(PlaceableClosingType closingType,
			String placeableText,
			String index)
	{
		super(closingType, placeableText, PlaceableTypeHolder.createInstance(FontDifferencesPlaceableType.FONT_DIFFERENCES), index);
	}

	public DiagramCharFormatInfo getDifferences()
	{
		return _differences;
	}

	public void setDifferences(DiagramCharFormatInfo differences)
	{
		_differences = differences;
	}
}
