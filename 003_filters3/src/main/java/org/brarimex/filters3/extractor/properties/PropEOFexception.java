/*
 * Checked exception carrying an optional reason string, with nothing added beyond its serial
 * version.
 */
package org.brarimex.filters3.extractor.properties;

/**
 * End of file exception.
 */
public class PropEOFexception extends Exception {

    private static final long serialVersionUID = 1L;

    public PropEOFexception() {
        super();
    }

    public PropEOFexception(String p_strReason) {
        super(p_strReason);
    }
}
