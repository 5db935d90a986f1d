/*
 * Describes one configuration option: its value type, display name, required and custom-value
 * flags, a default value, a list of allowed values, whether it is shown on the UI, and its nested
 * sub-options. Each public constructor first chains to the private one for the shared fields, then
 * fills only the default and allowed-values pair that matches its parameter types. The other typed
 * fields keep Java defaults (false, 0, null). The stored type comes from the argument, not from
 * which constructor was chosen, so callers must read through the getters that match both.
 */
package org.brarimex.filters3.filterservice;

import java.util.List;
import java.util.Map;

public class ConfigurationValueHolder {

	// Default option type
	private ConfigurationTypesEnum					_type;
	// Default value in sync with the selected option type
	private boolean									_defaultValueAsBoolean;
	private double									_defaultValueAsDouble;
	private int										_defaultValueAsInt;
	private short									_defaultValueAsShort;
	private String									_defaultValueAsString;
	// List of supported values from the list: _allowedValuesAsBoolean, _allowedValuesAsDouble,
	// _allowedValuesAsInt, _allowedValuesAsShort, _allowedValuesAsString
	private List<Boolean>							_allowedValuesAsBoolean;
	private List<Double>							_allowedValuesAsDouble;
	private List<Integer>							_allowedValuesAsInt;
	private List<Short>								_allowedValuesAsShort;
	private List<String>							_allowedValuesAsString;
	
	
	private boolean									_customValuesAllowed;
	private boolean									_required;
	private String									_prettyName;
	
	/**
	 * Options are visible by default; only setShowOnUI(false) hides them.
	 */
	private boolean 								_showOnUI = true;
	
	/**
	 * Stays null unless setSubOptions is called; maps a name to each nested option's description.
	 */
	private Map<String, ConfigurationValueHolder>	_subOptions;

	/**
	 * Boolean variant; the pretty name and the required and custom-value flags are set first by
	 * the private constructor.
	 */
	public ConfigurationValueHolder(ConfigurationTypesEnum type, String prettyname, List<Boolean> allowedValues,
			boolean defaultValue, boolean required, boolean customValuesAllowed)
	{
		this(type, prettyname, required, customValuesAllowed);
		_allowedValuesAsBoolean = allowedValues;
		_defaultValueAsBoolean = defaultValue;
	}

	public ConfigurationValueHolder(ConfigurationTypesEnum type, String prettyname, List<Double> allowedValues,
			double defaultValue, boolean required, boolean customValuesAllowed)
	{
		this(type, prettyname, required, customValuesAllowed);
		_allowedValuesAsDouble = allowedValues;
		_defaultValueAsDouble = defaultValue;
	}

	public ConfigurationValueHolder(ConfigurationTypesEnum type, String prettyname, List<Integer> allowedValues,
			int defaultValue, boolean required, boolean customValuesAllowed)
	{
		this(type, prettyname, required, customValuesAllowed);
		_allowedValuesAsInt = allowedValues;
		_defaultValueAsInt = defaultValue;
	}

	public ConfigurationValueHolder(ConfigurationTypesEnum type, String prettyname, List<Short> allowedValues,
			short defaultValue, boolean required, boolean customValuesAllowed)
	{
		this(type, prettyname, required, customValuesAllowed);
		_allowedValuesAsShort = allowedValues;
		_defaultValueAsShort = defaultValue;
	}
	
	public ConfigurationValueHolder(ConfigurationTypesEnum type, String prettyname, List<String> allowedValues,
			String defaultValue, boolean required, boolean customValuesAllowed)
	{
		this(type, prettyname, required, customValuesAllowed);
		_allowedValuesAsString = allowedValues;
		_defaultValueAsString = defaultValue;
			
	}

	/**
	 * Sets only the fields shared by every option; the typed default and allowed list are left for
	 * the calling constructor.
	 */
	private ConfigurationValueHolder(ConfigurationTypesEnum type, String prettyname, boolean required,
			boolean customValuesAllowed)
	{
		_type = type;
		_prettyName = prettyname;
		_required = required;
		_customValuesAllowed = customValuesAllowed;
	}

	/**
	 * Allowed-value lists are returned as passed in, so a holder built with another type's
	 * constructor returns null here.
	 */
	public List<Boolean> getAllowedValuesAsBoolean()
	{
		return _allowedValuesAsBoolean;
	}

	public List<Double> getAllowedValuesAsDouble()
	{
		return _allowedValuesAsDouble;
	}

	public List<Integer> getAllowedValuesAsInt()
	{
		return _allowedValuesAsInt;
	}

	public List<Short> getAllowedValuesAsShort() 
	{
		return _allowedValuesAsShort;
	}
	
	public List<String> getAllowedValuesAsString()
	{
		return _allowedValuesAsString;
	}

	/**
	 * Typed defaults not set by the chosen constructor read as Java defaults: a holder built with
	 * a String list returns 0 from getDefaultValueAsInt.
	 */
	public boolean getDefaultValueAsBoolean()
	{
		return _defaultValueAsBoolean;
	}

	public double getDefaultValueAsDouble()
	{
		return _defaultValueAsDouble;
	}

	public int getDefaultValueAsInt()
	{
		return _defaultValueAsInt;
	}

	public short getDefaultValueAsShort() 
	{
		return _defaultValueAsShort;
	}
	
	public String getDefaultValueAsString()
	{
		return _defaultValueAsString;
	}

	public String getPrettyName()
	{
		return _prettyName;
	}

	/**
	 * Returns the same map instance passed to setSubOptions, or null if it was never set.
	 */
	public Map<String, ConfigurationValueHolder> getSubOptions()
	{
		return _subOptions;
	}

	public ConfigurationTypesEnum getType()
	{
		return _type;
	}

	public boolean isCustomValuesAllowed()
	{
		return _customValuesAllowed;
	}

	public boolean isRequired()
	{
		return _required;
	}

	public void setPrettyName(String prettyName)
	{
		_prettyName = prettyName;
	}

	public void setShowOnUI(boolean showOnUI)
	{
		_showOnUI = showOnUI;
	}

	public void setSubOptions(Map<String, ConfigurationValueHolder> subOptions)
	{
		_subOptions = subOptions;
	}

	public boolean showOnUI()
	{
		return _showOnUI;
	}

}
