/*
 * Holds a fixed version string and returns it from a static getter.
 */
package org.brarimex.filters3.jacob;

public class Version {

    private static final String VERSION = "6.39.0";

    public static String getVersion() {
        return VERSION;
    }

}
