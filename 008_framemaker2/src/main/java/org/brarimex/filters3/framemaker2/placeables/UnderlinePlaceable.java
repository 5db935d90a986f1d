/*
 * Placeable for a mifUnderline tag that also carries its underline type as a plain string;
 * UnderlinePlaceableType sets the type after construction, and it is null until set.
 */
package org.brarimex.filters3.framemaker2.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class UnderlinePlaceable extends TypedPlaceable
{
	private String _underlineType;

	public UnderlinePlaceable(PlaceableClosingType closingType, String text, PlaceableTypeHolder type, String id)
	{
		super(closingType, text, type, id);
	}

	public String getUnderlineType()
	{
		return _underlineType;
	}

	public void setUnderlineType(String underlineType)
	{
		_underlineType = underlineType;
	}
}
