package org.brarimex.filters3.po;

/**
 * This class maintains the current version of the PO Filters library.
 * <p>
 */
public class Version {

    /**
     * Returned as-is by getVersion; update it by hand when releasing.
     */
    private static final String VERSION = "6.39.0";

    /**
     * Returns the version of the PO Filters library.
     */
    public static String getVersion() {
        return VERSION;
    }
}
