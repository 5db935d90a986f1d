package org.brarimex.foundation3.codec;

/**
 * Visual Basic string literals, where a quote is written twice.
 */
public class VisualBasicCodec implements Codec {
    @Override
    public String decode(String text) {
        // Pairs are replaced from left to right, so four quotes become two.
        return text.replace("\"\"", "\"");
    }
}
