/*
 * Holds the name and locked values of a variable tag as strings; the second constructor copies
 * both from a Variable, and the empty one leaves both null.
 */
package org.brarimex.filters3.framemaker2.placeables;

import org.brarimex.filters3.framemaker2.elements.Variable;

public class VariableInfo
{
	private String _name;
	private String _locked;

	public VariableInfo()
	{
	}

	public VariableInfo(Variable variable)
	{
		setName(variable.getName());
		setLocked(variable.getLocked());
	}

	public String getLocked()
	{
		return _locked;
	}

	public String getName()
	{
		return _name;
	}

	public void setLocked(String locked)
	{
		this._locked = locked;
	}

	public void setName(String name)
	{
		this._name = name;
	}
}
