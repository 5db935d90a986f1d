/*
 * Turns a ";"-separated "key=value" string into a configuration and back; only the "encoding" key
 * survives the round trip, and every other key is dropped.
 */
package org.brarimex.filters3.srt;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.xliff.XliffConfigurationConverter;

/**
 * Converter between configuration string and the filter configuration object
 */
public class SrtFilterConfigurationConverter implements XliffConfigurationConverter {

    public static final String OPTIONS_SRT_ENCODING = "encoding";

    @Override
    public Configuration createConfigurationObject(String configString) {
        if (StringUtils.isBlank(configString)) {
            // Blank input yields null rather than an empty configuration.
            return null;
        }

        BaseConfiguration result = new BaseConfiguration();
        String[] parts = configString.split(";");
        int max = parts.length;
        for (int i = 0; i < max; i++) {
            String part = parts[i];
            if (!StringUtils.isBlank(part)) {
                // For example, "encoding=utf-8;" yields ["encoding", "utf-8"]; "encoding=" yields
                // one element and is ignored. A value containing "=" keeps only the text before
                // its first "=".
                String[] keyValue = part.split("=");
                if (OPTIONS_SRT_ENCODING.equals(keyValue[0]) && keyValue.length > 1) {
                    result.setProperty(OPTIONS_SRT_ENCODING, keyValue[1]);
                }
            }
        }
        return result;
    }

    @Override
    public String createConfigurationString(Configuration configuration) {
        StringBuffer sb = new StringBuffer();
        // A missing or blank encoding gives an empty string; otherwise the result looks like
        // "encoding=utf-8;".
        String encoding = configuration.getString(OPTIONS_SRT_ENCODING, null);
        if (StringUtils.isNotBlank(encoding)) {
            sb.append(OPTIONS_SRT_ENCODING).append('=')
                    .append(encoding).append(';');
        }
        return sb.toString();
    }

}
