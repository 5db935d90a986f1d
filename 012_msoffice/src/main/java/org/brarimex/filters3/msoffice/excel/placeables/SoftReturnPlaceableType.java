package org.brarimex.filters3.msoffice.excel.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableUtils;
import org.brarimex.foundation3.placeables.TypedPlaceable;

/**
 * Soft return placeable type implementation
 */
public class SoftReturnPlaceableType implements PlaceableType
{
	/**
	 * Type identifier shared with SoftReturnPlaceable through the type holder.
	 */
	public static final String SOFT_RETURN_PLACEABLE_TYPE = "x-softReturn";

	/**
	 * @return instance of soft return placeable type
	 */
	public static SoftReturnPlaceableType createInstance()
	{
		return new SoftReturnPlaceableType();
	}

	@Override
	public TypedPlaceable createPlaceable(final PlaceableClosingType closingType,
			final PlaceableContentBuilder.PlaceableContent placeableContent, final String placeableIndex)
	{
		// method not supported for current placeable type
		throw new UnsupportedOperationException();
	}

	@Override
	public TypedPlaceable createPlaceable(final PlaceableClosingType closingType,
			final String placeableIndex)
	{
		// check for allowed closing types
		PlaceableUtils.checkStandaloneClosingType(closingType);

		return new SoftReturnPlaceable(closingType, placeableIndex);
	}

	@Override
	public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String placeableText, String placeableIndex)
	{		
		// method not supported for current placeable type
		throw new UnsupportedOperationException();
	}
	
	@Override
	public String type()
	{
		return SOFT_RETURN_PLACEABLE_TYPE;
	}
}
