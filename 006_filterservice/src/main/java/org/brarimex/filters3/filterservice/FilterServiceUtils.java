/*
 * Builds the option set shared by filters: a single required string option whose allowed values
 * are all, time_date_measure and none. It defaults to time_date_measure, and custom values are
 * disallowed.
 */
package org.brarimex.filters3.filterservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterServiceUtils {
    
    private static final String CONFIG_LEVERAGING_EXTRACT_TOKENS = "extraction.tokens.extract";
    
    private static final String ALL = "all";
    private static final String TIME_DATE_MEASURE = "time_date_measure";
    private static final String NONE = "none";

    /**
     * Resolved once when the class loads, so every call reuses the label looked up at that time.
     */
    private static final String LABEL_EXTRACT_NUMBERS = Messages.getString("AbstractFilterService.0");

    public static Map<String, ConfigurationValueHolder> getFiltersSharedConfiguration() {
        List<String> allowedValues = new ArrayList<String>(3);
        allowedValues.add(ALL);
        allowedValues.add(TIME_DATE_MEASURE);
        allowedValues.add(NONE);
        // A new map and list are built on each call, so callers can change the result freely.
        Map<String, ConfigurationValueHolder> result = new HashMap<String, ConfigurationValueHolder>(1);
        ConfigurationValueHolder extractionTokensExtract = 
                new ConfigurationValueHolder(ConfigurationTypesEnum.STRING, LABEL_EXTRACT_NUMBERS, allowedValues, TIME_DATE_MEASURE, true, false);
        result.put(CONFIG_LEVERAGING_EXTRACT_TOKENS, extractionTokensExtract);
        return result;
    }

}
