package org.brarimex.foundation3.codec;

/**
 * Escapes text for a file format and reads escaped text back.
 */
public interface Codec {
    /**
     * @return the text with the characters the format needs escaped
     */
    String encode(String text);

    /**
     * @return the text with the format's escapes resolved
     */
    String decode(String text);
}
