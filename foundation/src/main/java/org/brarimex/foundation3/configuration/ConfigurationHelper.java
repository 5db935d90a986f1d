package org.brarimex.foundation3.configuration;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;

/**
 * Reads multi-valued settings. Commons Configuration splits a value at commas into a list; these
 * methods give the list, or the values joined again.
 */
public final class ConfigurationHelper {
    private ConfigurationHelper() {
    }

    /**
     * @return the values of the key joined with ",", or defaultValue if the key is not set
     */
    public static String getStringArrayAsString(Configuration configuration, String key, String defaultValue) {
        // A null configuration is treated like an unset key.
        if (configuration == null || !configuration.containsKey(key)) {
            return defaultValue;
        }
        // For example, a value "en,de" that was split into two entries comes back as "en,de".
        return StringUtils.join(configuration.getStringArray(key), ",");
    }

    /**
     * @return the values of the key, or defaultValue if the key is not set
     */
    public static List<String> getList(Configuration configuration, String key, List<String> defaultValue) {
        if (configuration == null || !configuration.containsKey(key)) {
            return defaultValue;
        }
        // A new list on each call, so the caller may change it. The defaultValue is returned as it
        // is, not copied.
        List<String> result = new ArrayList<>();
        for (String value : configuration.getStringArray(key)) {
            result.add(value);
        }
        return result;
    }
}
