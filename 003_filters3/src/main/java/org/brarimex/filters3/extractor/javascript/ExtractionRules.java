package org.brarimex.filters3.extractor.javascript;

import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.extractor.regexp.AbstractRules;

/**
 * This class contains the extractor - specific settings.
 *
 */

public class ExtractionRules extends AbstractRules {
    /**
     * JSON keys are stored lower-cased, and the lookup lower-cases too.
     */
    private Set<String> s_mapTranslatableJSONKeys;
    /**
     * Javascript text keys are stored as given and matched case-sensitively.
     */
    private Set<String> s_mapTranslatableJavascriptKeys;
    private boolean s_extractJavascriptTextAll = false;
    
    public static final String CONFIG_VALUE_EXTRACTION_MODE_ALL = "all";
    public static final String CONFIG_VALUE_EXTRACTION_MODE_NONE = "none";
    
    /** 
     * Constructor
     * This calls the parent constructor and sets a few defaults. 
     */
    public ExtractionRules() {
        s_mapTranslatableJSONKeys = new HashSet<String>();
        s_mapTranslatableJavascriptKeys = new HashSet<String>();
    }
    
    /**
     * @see org.brarimex.filters3.extractor.regexp.AbstractRules#handleConfigKey(java.lang.String, java.util.Properties)
     */
    protected void handleConfigKey(String key, Properties config) {
        String tmp = key.toLowerCase(Locale.ROOT);
        // Any property whose name starts with this prefix adds to the same set, so several such
        // entries accumulate.
        if (tmp.startsWith("translatablekeys")) {
            fillBooleanMap(config, key, s_mapTranslatableJSONKeys);
        } else if (tmp.equals("extractjavascripttextmode")) {
        	setExtractJavascriptTextMode(config, key);
        } else if (tmp.startsWith("translatabletext_javascript")) {
        	// Each matching property adds one whole value; the value is not split on commas,
        	// unlike translatablekeys.
        	setExtractableJavascriptKeys(config, key);
        }
    }
    
    private void setExtractJavascriptTextMode(Properties config, String key) {
    	String value = config.getProperty(key);
    	// Only "all", ignoring case, turns the mode on; any other value, or a missing one, turns
    	// it off.
    	s_extractJavascriptTextAll = StringUtils.equalsIgnoreCase(CONFIG_VALUE_EXTRACTION_MODE_ALL, value);
	}
    
	private void setExtractableJavascriptKeys(Properties config, String key) {
		String value = config.getProperty(key);
		if (StringUtils.isNotEmpty(value)) {
			s_mapTranslatableJavascriptKeys.add(value);
		}
	}
    
    /**
     * Reads a property and adds each entry in the comma separated
     * value list to the set. The code applies white space trimming
     * and lower case itself so the input data does not have to be
     * lower case.
     * @param config the configuration data
     * @param key the config key
     * @param map the set to fill up
     */
    private void fillBooleanMap(Properties config, String key, Set<String> map) {
        String temp = config.getProperty(key, "");
        // Splits on commas with the surrounding spaces removed; blank entries are skipped below.
        String [] values = temp.split("\\s*,\\s*");

        for (String value : values) {
            value = value.toLowerCase(Locale.ROOT);

            if (StringUtils.isNotBlank(value)) {
                map.add(value);
            }
        }
    }
    
    public final boolean isTranslatableJSONKey(String p_key) {
        if (!s_mapTranslatableJSONKeys.isEmpty()) {
            // Uses the default locale here, while the stored entries were lower-cased with
            // Locale.ROOT.
            String key = p_key.toLowerCase();
            
            return s_mapTranslatableJSONKeys.contains(key);
        }
        
        return false;
    }
    
    public final boolean doExtractJavacriptTextAll() {    	
        return s_extractJavascriptTextAll;
    }
    
    public final boolean doExtractJavascriptKey(String p_key) {
    	return s_mapTranslatableJavascriptKeys.contains(p_key);
    }
}
