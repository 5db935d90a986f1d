package org.brarimex.filters3.srt;

/**
 * This is the version of this filter.
 */
public class Version {
    /** The version string */
    private static final String VERSION = "6.39.0";

    /**
     * Returns the filter version.
     * 
     * @return The version string
     */
    public static String getVersion() {
        // Fixed version string of this filter.
        return VERSION;
    }
}
