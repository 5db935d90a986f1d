package org.brarimex.filters3.extractor.osgi.services.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import org.brarimex.filters3.filterservice.ConfigurationTypesEnum;
import org.brarimex.filters3.filterservice.ConfigurationValueHolder;

/**
 * The job settings the rules-driven filter services read: the source and target encodings, and
 * for the regexp service the rules file. Each call gives a new map the caller may add to.
 */
public class RegexpConfigurationHelper
{
	public static Map<String, ConfigurationValueHolder> getBaseRegexpConfiguration()
	{
		// LinkedHashMap keeps the settings in insertion order, so the encodings always come first.
		Map<String, ConfigurationValueHolder> result = new LinkedHashMap<String, ConfigurationValueHolder>();
		result.put("converter.extractor.encoding", new ConfigurationValueHolder(
				ConfigurationTypesEnum.STRING, "Source encoding", null, (String) null, false, true));
		result.put("converter.extractor.targetencoding", new ConfigurationValueHolder(
				ConfigurationTypesEnum.STRING, "Target encoding", null, (String) null, false, true));
		return result;
	}

	public static Map<String, ConfigurationValueHolder> getRegexpConfiguration()
	{
		// The rules file goes into a fresh base map, so callers of getBaseRegexpConfiguration
		// never see it.
		Map<String, ConfigurationValueHolder> result = getBaseRegexpConfiguration();
		result.put("converter.extractor.rulesfile", new ConfigurationValueHolder(
				ConfigurationTypesEnum.FILE, "Regexp Extraction Rules", null, "", true, true));
		return result;
	}
}
