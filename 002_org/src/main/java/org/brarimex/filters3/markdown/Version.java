/*
 * Holds this Markdown filter's version string and returns it from a static getter.
 */
package org.brarimex.filters3.markdown;

public class Version
{
    private static final String VERSION = "6.39.0";

    public static String getVersion()
    {
        return VERSION;
    }
}
