package org.brarimex.filters3.extractor.css;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.brarimex.filters3.extractor.regexp.AbstractRules;

/**
 * Which CSS properties hold localizable values. A rule "localizable_&lt;property&gt;=&lt;type&gt;"
 * names a property and the localization type its values get; the value "false" names the
 * property but keeps its values in the skeleton. Property names match in any case.
 */
public class ExtractionRules extends AbstractRules {

    private static final String PREFIX = "localizable_";

    /** Property name (lower case) to the rule value. */
    private Map<String, String> m_properties = new HashMap<String, String>();

    protected void handleConfigKey(String key, Properties rules) {
        // The key is lower-cased for matching, but the value is read with the key as written.
        String tmp = key.toLowerCase(Locale.ROOT);
        // A bare "localizable_" with nothing after it is ignored.
        if (tmp.startsWith(PREFIX) && tmp.length() > PREFIX.length()) {
            // A rule without a value is stored as "".
            m_properties.put(getNumberExtension(tmp, PREFIX), rules.getProperty(key, "").trim());
        }
    }

    /** True when a rule names the property. */
    public boolean canLocalize(String property) {
        return m_properties.containsKey(property.toLowerCase(Locale.ROOT));
    }

    /** True when the rule of the property does not turn it off. */
    public boolean isLocalizable(String property) {
        String value = m_properties.get(property.toLowerCase(Locale.ROOT));
        // For example "localizable_content=false" makes canLocalize true but isLocalizable false.
        return value != null && !"false".equalsIgnoreCase(value);
    }

    /** The type of the rule, or the property name when the rule gives none ("" or "true"). */
    public String getLocalizationType(String property) {
        String value = m_properties.get(property.toLowerCase(Locale.ROOT));
        // For example "localizable_Content=" used with property "Content" gives the type
        // "content".
        if (value == null || value.isEmpty() || "true".equalsIgnoreCase(value)) {
            return property.toLowerCase(Locale.ROOT);
        }
        return value;
    }
}
