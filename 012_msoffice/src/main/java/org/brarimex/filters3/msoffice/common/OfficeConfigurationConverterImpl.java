/*
 * Converts between a Commons Configuration object and a flat string of key=value pairs, each ended
 * by a semicolon; writing joins the values of custom font mapping keys with commas.
 */
package org.brarimex.filters3.msoffice.common;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation3.xliff.XliffConfigurationConverter;

public class OfficeConfigurationConverterImpl implements XliffConfigurationConverter {
	
	public static final char VALUE_DELIMITER = '=';
	public static final char DELIMITER = ';';
	public static final char DOT = '.';
	public static final char COMMA = ',';
	
	public Configuration createConfigurationObject(String configurationString) {    
        Configuration configuration = new BaseConfiguration();
        
        // Pieces without exactly one equals sign are dropped silently, so "a=b;c;d=e=f" yields
        // only a=b, and "a=" is dropped too because split removes its trailing empty part.
        String[] properties = configurationString.split(String.valueOf(DELIMITER));
        
        for (int i = 0; i < properties.length; i++) {
            String[] property = properties[i].split(String.valueOf(VALUE_DELIMITER));
            if (property.length == 2) {
                configuration.addProperty(property[0], property[1]);
            }
        }
        return configuration;
    }

	/**
	 * Keys are written in the configuration's iteration order, and every pair, including the last,
	 * ends with a semicolon; an empty configuration gives an empty string.
	 */
	@SuppressWarnings("unchecked")
	public String createConfigurationString(Configuration configuration) {
		String config = "";
		
		StringBuilder rez = new StringBuilder();
		
		Iterator<String> keys = configuration.getKeys();			
		while (keys.hasNext()) {				
			String key = keys.next();
			
			String value;
			
			if (key.equals("word.changeTablesDirection") && configuration.getList(key).size() > 1) {
				// a multi-valued changeTablesDirection is forced to false
				value = "false";
			}
			else if (key.startsWith("word.customFontMapping.") || key.startsWith("powerpoint.customFontMapping."))	{
				// Each value is cast to String and joined with commas, so ["x", "y"] becomes "x,y"
				// with no trailing comma.
				List<Object> locales = configuration.getList(key);				
				
				StringBuffer localesAsSingleValue = new StringBuffer();
				for (int i = 0; i < locales.size(); i++) {
					String locale = (String)locales.get(i);
					localesAsSingleValue.append(i != locales.size() - 1 ? locale + COMMA : locale);
				}				
				value = localesAsSingleValue.toString();
			}
			else {
				value = configuration.getString(key, null);
			}
			
			rez.append(key).append(VALUE_DELIMITER).append(value).append(DELIMITER);				
		}				
		config = rez.toString();		
		return config;
	}
	
}
