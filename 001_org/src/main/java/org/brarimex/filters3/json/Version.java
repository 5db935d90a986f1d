package org.brarimex.filters3.json;

/**
 * Displays version number for JSON filter module.
 */
public class Version {

    /**
     * This is the fixed version string that getVersion reports.
     */
    private static final String
        VERSION = "5.7.0";

    public static String getVersion() {
        return VERSION;
    }

}
