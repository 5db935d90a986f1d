package org.brarimex.foundation3.codec;

/**
 * Plain text has no escapes: decoding leaves the text as it is.
 */
public class PlainTextCodec implements Codec {
    @Override
    public String decode(String text) {
        // The text comes back unchanged, so null stays null.
        return text;
    }
}
