package org.brarimex.filters3.extractor.properties;

/**
 * A piece of a properties file read by PropParser. Types: 2 raw value, 3 comment line, 4 end of
 * input, 5 blank line, 6 key, 7 separator, 8 separator ending the line (no value).
 */
public class PropToken {
    /**
     * One of the type codes above; 0 until the parser sets it.
     */
    public int m_nType = 0;

    public String m_strContent = "";

    public int m_nInputLineNumber = 0;
}
