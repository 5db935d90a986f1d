/*
 * Turns a string into its JSON string form by having JsonWriter.writeJsonString write it, with the
 * caller's quote character, into an in-memory StringWriter and then returning that buffer's text.
 */
package com.eclipsesource.json;

import java.io.IOException;
import java.io.StringWriter;

/** 
 * 用于字符串输出处理
 */
public class StringWriterHelper {

    /**
     * The class holds only a static helper, so it cannot be instantiated.
     */
    private StringWriterHelper() {};
    
    /**
     * 写string到字符创输出流
     */
    public static String writeString(String string, char quote) {
        StringWriter result = new StringWriter();
        JsonWriter writer = new JsonWriter(result);
        try {
            // An IOException is rethrown unchecked, so callers need no throws clause.
            writer.writeJsonString(string, quote);
        } catch( IOException ignore ) {
            // StringWriter throws no exception
            throw new RuntimeException( ignore );
        }
        return result.toString();
    }
    
}
