/*
 * Converts MIF filter options between a semicolon-separated "Name=value;" string and a
 * configuration whose keys carry the "filters3.mif." prefix. Parsing stores each recognised value
 * as a raw string. Formatting reads booleans back through getBoolean, so stored text must convert
 * to a boolean. The same thirteen option names are handled in both directions, except that
 * IndexEntryStrategy is written back only when IncludedMarkerTypes is present.
 */
package org.brarimex.filters3.framemaker.util;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.xliff.XliffConfigurationConverter;

public class MIFXliffConfigurationConverter implements MIFConstants, XliffConfigurationConverter {

	public MIFXliffConfigurationConverter() {
	}

	/**
	 * Unrecognised names are skipped, so an empty input string (split gives one empty option)
	 * yields an empty configuration.
	 */
	@Override
	public Configuration createConfigurationObject(String configurationString) {
		BaseConfiguration config = new BaseConfiguration();
		String[] options = configurationString.split(";");
		for (String option : options) {
			// The -1 limit keeps a trailing empty value, so "IncludedTab=" stores an empty string
			// instead of dropping it.
			String[] pair = option.split("=", -1);
			if (pair[0].equals("TranslateReferencePages")) {
				config.setProperty("filters3.mif.TranslateReferencePages", pair[1]);
			} else if (pair[0].equals("TranslateMasterPages")) {
				config.setProperty("filters3.mif.TranslateMasterPages", pair[1]);
			} else if (pair[0].equals("TranslateVariables")) {
				config.setProperty("filters3.mif.TranslateVariables", pair[1]);
			} else if (pair[0].equals("TranslateUsedVariables")) {
				config.setProperty("filters3.mif.TranslateUsedVariables", pair[1]);
			} else if (pair[0].equals("TranslateCrossReference")) {
				config.setProperty("filters3.mif.TranslateCrossReference", pair[1]);
			} else if (pair[0].equals("TranslateAutonumberFormatting")) {
				config.setProperty("filters3.mif.TranslateAutonumberFormatting", pair[1]);
			} else if (pair[0].equals("TranslateHiddenConditionalText")) {
				config.setProperty("filters3.mif.TranslateHiddenConditionalText", pair[1]);
			} else if (pair[0].equals("IncludedTab")) {
				config.setProperty("filters3.mif.IncludedTab", pair[1]);
			} else if (pair[0].equals("IncludedHyphen")) {
				config.setProperty("filters3.mif.IncludedHyphen", pair[1]);
			} else if (pair[0].equals("ReplaceNonCJKFonts")) {
				config.setProperty("filters3.mif.ReplaceNonCJKFonts", pair[1]);
			} else if (pair[0].equals("IncludedMarkerTypes")) {
				config.setProperty("filters3.mif.IncludedMarkerTypes", pair[1]);
			} else if (pair[0].equals("IndexEntryStrategy")) {
				config.setProperty("filters3.mif.IndexEntryStrategy", pair[1]);
			} else if (pair[0].equals("EnableFontMapping")) {
				config.setProperty("filters3.mif.EnableFontMapping", pair[1]);
			}
		}
		return config;
	}

	/**
	 * Options are emitted in a fixed order, each followed by ';', and any option missing from the
	 * configuration is left out entirely. For example, only TranslateVariables=true gives
	 * "TranslateVariables=true;", and an empty configuration gives "".
	 */
	@Override
	public String createConfigurationString(Configuration config) {
		StringBuffer result = new StringBuffer();
		// Passing null as the default makes a missing key return null rather than false, which
		// lets absent options be told apart from false ones.
		Boolean value = config.getBoolean("filters3.mif.TranslateReferencePages", null);
		if (null != value) {
			result.append("TranslateReferencePages").append('=').append(value).append(';');
		}
		value = config.getBoolean("filters3.mif.TranslateMasterPages", null);
		if (null != value) {
			result.append("TranslateMasterPages").append('=').append(value).append(';');
		}
		value = config.getBoolean("filters3.mif.TranslateVariables", null);
		if (null != value) {
			result.append("TranslateVariables").append('=').append(value).append(';');
		}
		value = config.getBoolean("filters3.mif.TranslateUsedVariables", null);
		if (null != value) {
			result.append("TranslateUsedVariables").append('=').append(value).append(';');
		}
		value = config.getBoolean("filters3.mif.TranslateCrossReference", null);
		if (null != value) {
			result.append("TranslateCrossReference").append('=').append(value).append(';');
		}
		value = config.getBoolean("filters3.mif.TranslateAutonumberFormatting", null);
		if (null != value) {
			result.append("TranslateAutonumberFormatting").append('=').append(value).append(';');
		}
		value = config.getBoolean("filters3.mif.TranslateHiddenConditionalText", null);
		if (null != value) {
			result.append("TranslateHiddenConditionalText").append('=').append(value).append(';');
		}
		value = config.getBoolean("filters3.mif.IncludedTab", null);
		if (null != value) {
			result.append("IncludedTab").append('=').append(value).append(';');
		}
		value = config.getBoolean("filters3.mif.IncludedHyphen", null);
		if (null != value) {
			result.append("IncludedHyphen").append('=').append(value).append(';');
		}
		value = config.getBoolean("filters3.mif.ReplaceNonCJKFonts", null);
		if (null != value) {
			result.append("ReplaceNonCJKFonts").append('=').append(value).append(';');
		}
		if (config.getProperty("filters3.mif.IncludedMarkerTypes") != null) {
			String includedMarkerTypes = config.getProperty("filters3.mif.IncludedMarkerTypes").toString();
			if (StringUtils.isNotBlank(includedMarkerTypes)) {
				// A list-valued property prints as "[a, b]", so the brackets are stripped to give
				// "a, b" in the output string.
				includedMarkerTypes = includedMarkerTypes.replace("[", "");
				includedMarkerTypes = includedMarkerTypes.replace("]", "");
				result.append("IncludedMarkerTypes").append('=').append(includedMarkerTypes).append(';');
			}
			// This check sits inside the IncludedMarkerTypes branch, so IndexEntryStrategy is
			// dropped whenever IncludedMarkerTypes is absent, even if the strategy itself is set.
			if (config.getProperty("filters3.mif.IndexEntryStrategy") != null) {
				result.append("IndexEntryStrategy").append('=')
						.append(config.getString("filters3.mif.IndexEntryStrategy", "Tag")).append(';');
			}
		}
		value = config.getBoolean("filters3.mif.EnableFontMapping", null);
		if (null != value) 
		{
			result.append("EnableFontMapping").append('=').append(value).append(';');
		}

		return result.toString();
	}

}
