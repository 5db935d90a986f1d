package com.org.json;

import java.io.Writer;

/**
 * Writes JSON text to a Writer; the writing is org.json's.
 */
public class JSONWriter extends org.json.JSONWriter {

    public JSONWriter(Writer w) {
        // Only passes the writer on; this class keeps none of a text's layout.
        super(w);
    }
}
