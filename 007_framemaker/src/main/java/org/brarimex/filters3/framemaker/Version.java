package org.brarimex.filters3.framemaker;

/**
 * Retrieves the current filter implementation version.
 */
public class Version
{
    /**
     * Returned verbatim by getVersion().
     */
    private static final String VERSION = "5.8.1";
 
    public static String getVersion()
    {
        return VERSION;
    } 
 
}
