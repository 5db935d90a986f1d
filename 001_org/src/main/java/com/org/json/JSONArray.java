package com.org.json;

/**
 * An ordered sequence of values read by {@link JSONTokener}; org.json reads the array, the tokener gives
 * the values, so objects, arrays and single-quoted strings inside come out as the com.org.json types.
 */
public class JSONArray extends org.json.JSONArray {

    public JSONArray(JSONTokener x) {
        super(x);
    }

    public JSONArray(String source) {
        this(new JSONTokener(source));
    }

    /**
     * Reads a text that must hold one JSON array and nothing after it.
     */
    public static JSONArray makeJSONArray(String source) {
        JSONTokener x = new JSONTokener(source);
        JSONArray array = new JSONArray(x);
        // Only the end of the text may follow the array: nextClean returns 0 there, and any other
        // character is a syntax error. Comments after the array are skipped first.
        if (x.nextClean() != 0) {
            throw x.syntaxError("Unexpected text after the array");
        }
        return array;
    }
}
