/*
 * Holds this module's fixed version string, which getVersion returns.
 */
package org.brarimex.filters3.inx;

public class Version {

    private static final String VERSION = "6.39.0";

    public static String getVersion() {
	return VERSION;
    }
}
