/*
 * Looks up the Markdown filter's texts by key in a resource bundle that is loaded once, when the
 * class is first used.
 */
package org.brarimex.filters3.markdown;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the Markdown filter, read from messages.properties beside this class.
 */
public class Messages {
    private static final String BUNDLE_NAME = "org.brarimex.filters3.markdown.messages";

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // A missing key does not throw: getString("x") returns "!x!".
            return '!' + key + '!';
        }
    }
}
