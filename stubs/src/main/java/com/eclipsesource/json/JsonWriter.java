// Stand-in for the minimal-json class of this name, in the modified form the JSON filters call (the served minimal-json lacks the skeleton and quote callbacks); reading hands on to org.json.
package com.eclipsesource.json;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes the content of a JSON string, escaped for the quote character it stands in.
 */
class JsonWriter {

    private final Writer writer;

    JsonWriter(Writer writer) {
        this.writer = writer;
    }

    void writeJsonString(String string, char quote) throws IOException {
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (c == quote || c == '\\') {
                writer.write('\\');
                writer.write(c);
            } else if (c == '\n') {
                writer.write("\\n");
            } else if (c == '\r') {
                writer.write("\\r");
            } else if (c == '\t') {
                writer.write("\\t");
            } else if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                writer.write(String.format("\\u%04x", (int) c));
            } else {
                writer.write(c);
            }
        }
    }
}
