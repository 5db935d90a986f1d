package org.brarimex.foundation3.io.model;

/**
 * The line-end convention of a text file.
 */
public enum EOL {
    /** CR LF */
    WIN("\r\n"),
    /** CR */
    MAC("\r"),
    /** LF */
    DEFAULT("\n");

    private final String chars;

    EOL(String chars) {
        this.chars = chars;
    }

    public String getChars() {
        return chars;
    }
}
