/*
 * Placeable that carries a VariableInfo beside its tag text; VariablePlaceableType sets the info,
 * which may itself be null after a failed parse.
 */
package org.brarimex.filters3.framemaker2.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class VariablePlaceable extends TypedPlaceable
{
	private VariableInfo _variableInfo;

	public VariablePlaceable(PlaceableClosingType closingType, String text, PlaceableTypeHolder type, String id)
	{
		super(closingType, text, type, id);
	}

	public VariableInfo getVariableInfo()
	{
		return _variableInfo;
	}

	public void setVariableInfo(VariableInfo variableInfo)
	{
		this._variableInfo = variableInfo;
	}
}
