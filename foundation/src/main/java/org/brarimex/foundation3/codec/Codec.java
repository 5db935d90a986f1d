package org.brarimex.foundation3.codec;

/**
 * Reads the escaped text of a file format back.
 */
public interface Codec {
    /**
     * @return the text with the format's escapes resolved
     */
    String decode(String text);
}
