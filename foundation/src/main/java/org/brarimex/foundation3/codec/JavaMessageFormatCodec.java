package org.brarimex.foundation3.codec;

/**
 * Values of .properties files that java.text.MessageFormat reads: on top of the properties
 * escapes, a single quote is written twice.
 */
public class JavaMessageFormatCodec extends JavaPropertiesCodec {
    public String encode(String text) {
        // Quotes are doubled before the properties escaping, and decode halves them after it; for
        // example "it's" is written "it''s".
        return super.encode(text.replace("'", "''"));
    }

    @Override
    public String decode(String text) {
        return super.decode(text).replace("''", "'");
    }
}
