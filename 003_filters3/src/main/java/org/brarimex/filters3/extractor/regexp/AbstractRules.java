package org.brarimex.filters3.extractor.regexp;

import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides common ground for loading extraction rules from properties.
 */
public abstract class AbstractRules {

    /**
     * The logger is named after ExtractionRules, so all subclasses log under that category.
     */
    protected static final Log LOG = LogFactory.getLog(ExtractionRules.class);

    /**
     * Inner collection of the original rules.
     */
    private Properties originalRules;

    /**
     * Stores the rules set and hands every key to
     * {@link #handleConfigKey(String, Properties)}.
     * 
     * @param rules
     *            collection of rules to load
     */
    final public void loadRules(Properties rules) {
        // The set is kept before any key is handled, so handleConfigKey implementations can
        // already read it through getOriginalRules.
        originalRules = rules;

        Enumeration<Object> it = rules.keys();

        while (it.hasMoreElements()) {
            // The cast assumes every key is a String; a non-String key put into the Properties
            // throws ClassCastException here.
            String key = (String) it.nextElement();
            handleConfigKey(key, rules);
        }
    }

    /**
     * Handle a key from a properties configuration for further parsing
     * 
     * @param key
     *            to deal with
     * @param rules
     *            collection of rules to deal with
     */
    protected abstract void handleConfigKey(String key, Properties rules);

    /**
     * Get whatever comes after the specified prefix
     * 
     * @param key
     *            to parse
     * @param prefix
     *            leading part of the key to skip
     * @return the rest of the key after the prefix
     */
    protected String getNumberExtension(String key, String prefix) {
        // No check is made that key starts with prefix; the first prefix.length() characters are
        // dropped regardless, e.g. key "rule.12" with prefix "rule." gives "12".
        return key.substring(prefix.length());
    }

    /**
     * @return Returns the originalRules.
     */
    public Properties getOriginalRules() {
        return originalRules;
    }

}
