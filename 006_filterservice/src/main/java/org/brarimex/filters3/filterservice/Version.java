/*
 * Returns a fixed version string through a static accessor.
 */
package org.brarimex.filters3.filterservice;

public class Version {

    private static final String VERSION = "6.39.0";

    public static String getVersion() {
        return VERSION;
    }
}
