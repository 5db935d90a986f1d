/*
 * Converts between a compact option string of the form name=value;name=value; and a configuration
 * object whose property keys mostly carry an idml. prefix. createConfigurationObject parses such a
 * string into a new BaseConfiguration, and createConfigurationString rebuilds a string from any
 * Configuration, writing only the properties that are present. Each short name maps to one stored
 * key, for example brExternal to idml.br.set.external and extractNumbers to
 * extraction.tokens.extract. Because of this mapping, adding or renaming an option means editing
 * both methods in step. The two methods share no state and can be called in any order.
 */
package org.brarimex.filters3.idml.v3;

import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.configuration.ConfigurationHelper;
import org.brarimex.foundation3.xliff.XliffConfigurationConverter;

public class IDMLXliffConfigurationConverter implements XliffConfigurationConverter {

    @Override
    public Configuration createConfigurationObject(final String configurationString) {
        final BaseConfiguration result = new BaseConfiguration();
        // Options are split on semicolons, and String.split drops trailing empty pieces, so a
        // closing ';' adds no extra option. An empty input yields one empty option that matches no
        // name, giving an empty configuration.
        final String[] options = configurationString.split(";");
        for (final String option : options) {
            // Each option is split on '=' into a name and a value; a name that matches none of the
            // branches below is ignored without error.
            final String[] pair = option.split("=");
            if (pair[0].equals("extractLockedLayers")) {
                // Values are stored as the raw strings from the input, such as "true", and are
                // converted only when read, as createConfigurationString does through getBoolean.
                result.setProperty("idml.extractLockedLayers", pair[1]);
            }
            else if (pair[0].equals("extractHiddenLayers")) {
                result.setProperty("idml.extractHiddenLayers", pair[1]);
            }
            else if (pair[0].equals("extractableHiddenLayers")) {
                // Only this branch checks that a value exists; a missing or blank value leaves the
                // property unset, so the reverse method then writes nothing for it.
                if (pair.length >= 2 && StringUtils.isNotBlank(pair[1])) {
                    // The comma-separated value becomes a String array, so "Notes,Draft" gives two
                    // layer names, matching the comma join used when the string is written back.
                    final String[] names = pair[1].split(",");
                    result.setProperty("idml.extractableHiddenLayers", names);
                }
            }
            else if (pair[0].equals("extractDocumentProperties")) {
                result.setProperty("idml.extractDocumentProperties", pair[1]);
            }
            else if (pair[0].equals("extractHiddenText")) {
                result.setProperty("idml.extractHiddenText", pair[1]);
            }
            else if (pair[0].equals("extractBookmarks")) {
                result.setProperty("idml.extractBookmarks", pair[1]);
            }
            else if (pair[0].equals("extractCrossReferenceFormats")) {
                result.setProperty("idml.extractCrossReferenceFormats", pair[1]);
            }
            else if (pair[0].equals("extractAltText")) {
                result.setProperty("idml.extractAltText", pair[1]);
            }
            else if (pair[0].equals("extractIndexTopics")) {
                result.setProperty("idml.extractIndexTopics", pair[1]);
            }
            else if (pair[0].equals("extractIndexStories")) {
                result.setProperty("idml.extractIndexStories", pair[1]);
            }
            else if (pair[0].equals("detectIndexStories")) {
                result.setProperty("idml.detectIndexStories", pair[1]);
            }
            else if (pair[0].equals("deleteLeading")) {
                result.setProperty("idml.deleteLeading", pair[1]);
            }
            else if (pair[0].equals("deleteTracking")) {
                result.setProperty("idml.deleteTracking", pair[1]);
            }
            else if (pair[0].equals("brExternal")) {
                // The short name and the stored key differ in shape here, so the reverse method
                // must use the same pairing to round-trip this option.
                result.setProperty("idml.br.set.external", pair[1]);
            }
            else if (pair[0].equals("tabStrategy")) {
                result.setProperty("idml.tab.strategy", pair[1]);
            }
            else if (pair[0].equals("strategy2028")) {
                result.setProperty("idml.2028.strategy", pair[1]);
            }
            else if (pair[0].equals("extractNumbers")) {
                // This option is stored under a key outside the idml. prefix, and the reverse
                // method reads it back from that same key.
                result.setProperty("extraction.tokens.extract", pair[1]);
            }
            else if (pair[0].equals("extractTextVariables")) {
                result.setProperty("idml.extractTextVariables", pair[1]);
            }
            else if (pair[0].equals("extractMasterSpreads")) {
                result.setProperty("idml.extractMasterSpreads", pair[1]);
            }
            else if (pair[0].equals("extractCustomBullets")) {
                result.setProperty("idml.extractCustomBullets", pair[1]);
            }
        }
        return result;
    }

    @Override
    public String createConfigurationString(final Configuration configuration) {
        final StringBuffer result = new StringBuffer();

        // getBoolean with a null default returns null when the key is absent, so options that were
        // never set are left out of the string rather than written as false.
        Boolean value = configuration.getBoolean("idml.extractLockedLayers", null);
        if (value != null) {
            result.append("extractLockedLayers").append('=').append(value).append(';');
        }

        value = configuration.getBoolean("idml.extractHiddenLayers", null);
        if (value != null) {
            result.append("extractHiddenLayers").append('=').append(value).append(';');
        }

        // The layer list is written only when the helper yields a list. Its entries are joined
        // with commas, the separator the parser splits on, so ["Notes","Draft"] becomes
        // extractableHiddenLayers=Notes,Draft;.
        final List<String> values = ConfigurationHelper.getList(configuration, "idml.extractableHiddenLayers", null);
        if (values != null) {
            result.append("extractableHiddenLayers").append('=');
            result.append(StringUtils.join(values, ","));
            result.append(';');
        }

        value = configuration.getBoolean("idml.extractDocumentProperties", null);
        if (value != null) {
            result.append("extractDocumentProperties").append('=').append(value).append(';');
        }

        value = configuration.getBoolean("idml.extractHiddenText", null);
        if (value != null) {
            result.append("extractHiddenText").append('=').append(value).append(';');
        }

        value = configuration.getBoolean("idml.extractBookmarks", null);
        if (value != null) {
            result.append("extractBookmarks").append('=').append(value).append(';');
        }

        value = configuration.getBoolean("idml.extractCrossReferenceFormats", null);
        if (value != null) {
            result.append("extractCrossReferenceFormats").append('=').append(value).append(';');
        }

        value = configuration.getBoolean("idml.extractAltText", null);
        if (value != null) {
            result.append("extractAltText").append('=').append(value).append(';');
        }

        value = configuration.getBoolean("idml.extractIndexTopics", null);
        if (value != null) {
            result.append("extractIndexTopics").append('=').append(value).append(';');
        }

        value = configuration.getBoolean("idml.extractIndexStories", null);
        if (value != null) {
            result.append("extractIndexStories").append('=').append(value).append(';');
        }

        value = configuration.getBoolean("idml.detectIndexStories", null);
        if (value != null) {
            result.append("detectIndexStories").append('=').append(value).append(';');
        }

        value = configuration.getBoolean("idml.deleteLeading", null);
        if (value != null) {
            result.append("deleteLeading").append('=').append(value).append(';');
        }

        value = configuration.getBoolean("idml.deleteTracking", null);
        if (value != null) {
            result.append("deleteTracking").append('=').append(value).append(';');
        }

        value = configuration.getBoolean("idml.br.set.external", null);
        if (value != null) {
            result.append("brExternal").append('=').append(value).append(';');
        }

        value = configuration.getBoolean("idml.extractTextVariables", null);
        if (value != null) {
            result.append("extractTextVariables").append('=').append(value).append(';');
        }
        
        value = configuration.getBoolean("idml.extractMasterSpreads", null);
        if (value != null) {
            result.append("extractMasterSpreads").append('=').append(value).append(';');
        }

        value = configuration.getBoolean("idml.extractCustomBullets", null);
        if (value != null) {
            result.append("extractCustomBullets").append('=').append(value).append(';');
        }

        // The two strategy values and the token option are read as free-form strings and written
        // unchanged. Blank values are skipped just like absent ones.
        String value2 = configuration.getString("idml.tab.strategy", null);
        if (StringUtils.isNotBlank(value2)) {
            result.append("tabStrategy").append('=').append(value2).append(';');
        }

        value2 = configuration.getString("idml.2028.strategy", null);
        if (StringUtils.isNotBlank(value2)) {
            result.append("strategy2028").append('=').append(value2).append(';');
        }
        
        final String numbers = configuration.getString("extraction.tokens.extract", null);
        if (StringUtils.isNotBlank(numbers)) {
            result.append("extractNumbers").append('=').append(numbers).append(';');
        }

        // Every pair ends with ';', and pairs come out in this method's fixed order, not in the
        // order they were parsed. For example, idml.extractHiddenText=true with
        // idml.tab.strategy=x gives "extractHiddenText=true;tabStrategy=x;", and an empty
        // configuration gives an empty string.
        return result.toString();
    }

}
