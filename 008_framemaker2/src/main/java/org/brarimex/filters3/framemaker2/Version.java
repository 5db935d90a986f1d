/*
 * Exposes the filter's fixed version string through a static getter.
 */
package org.brarimex.filters3.framemaker2;

public class Version {
    private final static String VERSION = "6.39.0";

    public static String getVersion() {
        return VERSION;
    }
}
