/*
 * Exposes a fixed version string for this extraction module.
 */
package org.brarimex.filters3.extraction;

public class Version {

    private static final String VERSION = "6.39.0";

    public static String getVersion() {
	return VERSION;
    }
}
