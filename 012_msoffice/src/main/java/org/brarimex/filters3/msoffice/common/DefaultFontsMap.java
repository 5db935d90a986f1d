/*
 * Looks up font names by locale, or by locale and font, in the properties file whose path is given
 * to SystemConfigurable.
 */
package org.brarimex.filters3.msoffice.common;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.configuration.SystemConfigurable;

public class DefaultFontsMap extends SystemConfigurable {

    public final static String DEFAULT_MAPPING_PATH = "properties/office/word_powerpoint_filters-fonts.properties";
	
	public DefaultFontsMap() {
        super(DEFAULT_MAPPING_PATH);
	}		
	
	/**
	 * When a five-character locale finds nothing, the lookup retries with its first two
	 * characters, so de_AT falls back to de.
	 */
	public String mapFont(String locale) {
		String result = getSystemConfiguration().getString(locale);
		if (result == null && locale.length() == 5) {
			result = getSystemConfiguration().getString(locale.substring(0, 2));
		}
		
		return result;
	}
	
	/**
	 * Tries the key locale@font, with the font lowercased, for the full locale and then the
	 * two-character locale, and finally uses the locale-only lookup; empty results count as
	 * misses.
	 */
	public String mapFont(String locale, String font) {	
		font = font.toLowerCase();
		
		String result = getSystemConfiguration().getString(locale + "@" + font);
		if (StringUtils.isEmpty(result) && locale.length() == 5) {			
			result = getSystemConfiguration().getString(locale.substring(0, 2) + "@" + font);
		}
		
		if (StringUtils.isEmpty(result)) {
			result = mapFont(locale);
		}
		
		return result;
	}
}
