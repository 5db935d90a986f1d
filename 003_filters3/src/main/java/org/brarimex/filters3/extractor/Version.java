package org.brarimex.filters3.extractor;

/**
 * This class stores a single constant <code>VERSION</code> that
 * contains the version of the Filters3 separated by dots (e.g. "2.6.0")
 */
public class Version
{
    /**
     * Returned by getVersion and not used for anything else in this class.
     */
    private static final String VERSION = "6.39.0";

    /**
     * Return the version of the Filters3 separated by dots (e.g. "2.6.0")
     */
    public static String getVersion()
    {
        return VERSION;
    }
}
