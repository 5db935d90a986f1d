package org.brarimex.foundation3.codec;

/**
 * Plain text has no escapes: encoding and decoding leave the text as it is.
 */
public class PlainTextCodec implements Codec {
    @Override
    public String encode(String text) {
        return text;
    }

    @Override
    public String decode(String text) {
        return text;
    }
}
