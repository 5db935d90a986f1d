package com.org.json;

/**
 * A string value that the JSON text wrote in single quotes, so that it can be written back the same way.
 */
public class JSONSQString {

    private final String value;

    public JSONSQString(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // The text between the quotes; the tokener has already resolved its escapes.
        return value;
    }
}
