package org.brarimex.filters3.msoffice;

/**
 * Holds the version for this component.
 * 
 */
public class Version {

    /**
     * getVersion returns this constant unchanged.
     */
    private static final String VERSION = "6.39.0";
    
    public static String getVersion() {
        return VERSION;
    }

}
