package org.brarimex.foundation3.io.model;

/**
 * The line-end convention of a text file.
 */
public enum EOL {
    /** CR LF */
    WIN,
    /** CR */
    MAC,
    /** LF */
    DEFAULT
}
