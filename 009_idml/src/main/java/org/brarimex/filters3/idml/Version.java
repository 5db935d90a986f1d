package org.brarimex.filters3.idml;

public class Version
{
    // The project's version
    private static final String VERSION = "6.39.0";

    /**
     * Returns the version.
     *
     */
    public static String getVersion()
    {
        return VERSION;
    }
}
