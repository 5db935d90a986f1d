package com.org.json;

/**
 * Thrown when a JSON text cannot be read; an org.json exception, so it is unchecked.
 */
public class JSONException extends org.json.JSONException {

    /**
     * Version of the serialized form; keep it as long as the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    public JSONException(String message) {
        super(message);
    }
}
