package org.brarimex.foundation3.codec;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import org.brarimex.foundation3.codeset.CodesetMapper;

/**
 * Tells whether characters can be written in an encoding.
 */
public class CodesetChecker {
    private final CharsetEncoder encoder;

    /**
     * @param encoding an IANA or Java encoding name
     * @throws IllegalArgumentException for an unknown encoding
     */
    public CodesetChecker(String encoding) {
        // An encoding the mapper does not know fails here rather than in Charset.forName.
        String javaName = CodesetMapper.getJavaEncoding(encoding);
        if (javaName == null) {
            throw new IllegalArgumentException("Unknown encoding `" + encoding + "'");
        }
        encoder = Charset.forName(javaName).newEncoder();
    }

    /**
     * Synchronized because one CharsetEncoder must not be used by two threads at once.
     */
    public synchronized boolean canConvert(char ch) {
        return encoder.canEncode(ch);
    }

    public synchronized boolean canConvert(String s) {
        return encoder.canEncode(s);
    }
}
