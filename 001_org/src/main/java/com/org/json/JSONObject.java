package com.org.json;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A JSON object that keeps its keys in the order of the text, so the text can be written back in the
 * same order. A key that stands twice keeps both values: the later one gets '#' appended to its name.
 * The object also tells the layout of the text it was read from (indentation, newlines, escaped '/',
 * space after ':'), for writing the text back in the same style.
 */
public class JSONObject {

    /** The JSON null value, the one org.json uses. */
    public static final Object NULL = org.json.JSONObject.NULL;

    /**
     * Finds the first quote that has a ':' after it, which is normally the closing quote of the
     * first key. In {"a" : 1} it matches `" :`.
     */
    private static final Pattern KEY_COLON = Pattern.compile("[\"']\\s*:");
    /**
     * MULTILINE makes ^ match at every line start, so this finds the first line that begins with
     * spaces or tabs before visible text.
     */
    private static final Pattern INDENT = Pattern.compile("^([ \\t]+)\\S", Pattern.MULTILINE);

    private final Map<String, Object> map = new LinkedHashMap<String, Object>();
    private Map<String, String> commentKeyMap;
    private int numOfSpaces;
    private int numOfTabs;
    private boolean newlineFlag;
    private boolean windowsEOL;
    private boolean escapedSolidus;
    private boolean hasSpaceAfterColon;

    public JSONObject(JSONTokener x) {
        // The map belongs to the tokener, so nested objects put their keys into the same map. A
        // key that occurs again in another object replaces the comments stored earlier.
        commentKeyMap = x.commentKeyMap;
        if (x.nextClean() != '{') {
            throw x.syntaxError("A JSONObject text must begin with '{'");
        }
        for (;;) {
            char c = x.nextClean();
            if (c == 0) {
                throw x.syntaxError("A JSONObject text must end with '}'");
            }
            if (c == '}') {
                break;
            }
            x.back();
            // Takes the comments that the nextClean calls read just before the key, including the
            // one after '{' or ','.
            String comments = x.takeComments();
            // A key can be any value the tokener reads. A single-quoted key gives its text without
            // the quotes.
            String key = x.nextValue().toString();
            if (!comments.isEmpty()) {
                // Stored under the key as written, before any '#' is added. A repeated key's
                // comments therefore replace those of its first occurrence.
                commentKeyMap.put(key, comments);
            }
            if (x.nextClean() != ':') {
                throw x.syntaxError("Expected a ':' after a key");
            }
            // "a" read three times is stored as "a", "a#" and "a##", in text order.
            while (map.containsKey(key)) {
                key += "#";
            }
            map.put(key, x.nextValue());

            // After a ',' the loop reads again, and a '}' there also ends the object. So {"a": 1,}
            // is accepted.
            c = x.nextClean();
            if (c == '}') {
                break;
            }
            if (c != ',') {
                throw x.syntaxError("Expected a ',' or '}'");
            }
        }
        // The layout is the same for the whole text: work it out once per text
        if (x.style == null) {
            // A nested object closes before its parent, so the first object to close does this
            // work. It reads the whole source, so the result is the same for every object.
            x.style = this;
            getJSONStyle(x.source);
        } else {
            // Every later object copies the style instead of scanning the text again.
            numOfSpaces = x.style.numOfSpaces;
            numOfTabs = x.style.numOfTabs;
            newlineFlag = x.style.newlineFlag;
            windowsEOL = x.style.windowsEOL;
            escapedSolidus = x.style.escapedSolidus;
            hasSpaceAfterColon = x.style.hasSpaceAfterColon;
        }
    }

    public JSONObject(String source) {
        this(new JSONTokener(source));
    }

    /**
     * Reads a text that must hold one JSON object and nothing after it.
     */
    public static JSONObject makeJSONObject(String source) {
        JSONTokener x = new JSONTokener(source);
        JSONObject object = new JSONObject(x);
        // Comments after the object are skipped here. Any other text fails.
        if (x.nextClean() != 0) {
            throw x.syntaxError("Unexpected text after the object");
        }
        return object;
    }

    public Iterator<String> keys() {
        return map.keySet().iterator();
    }

    public Object get(String key) {
        Object value = map.get(key);
        // A JSON null is stored as NULL, not as null, so only a key that is absent throws.
        if (value == null) {
            throw new JSONException("JSONObject[\"" + key + "\"] not found.");
        }
        return value;
    }

    /**
     * Works out the layout of a JSON text: one level of indentation is the leading white space of the
     * first indented line.
     */
    public void getJSONStyle(String source) {
        // True if any line break exists anywhere in the text, including inside comments.
        newlineFlag = source.indexOf('\n') >= 0;
        // One CRLF is enough to set this, even if other lines end in LF only.
        windowsEOL = source.contains("\r\n");
        // True if an escaped '/' occurs anywhere in the text.
        escapedSolidus = source.contains("\\/");
        Matcher m = KEY_COLON.matcher(source);
        // Only the first key decides. The length check stops a match at the very end of the text
        // from reading past it. {"a": 1} gives true; {"a":1} gives false.
        hasSpaceAfterColon = m.find() && m.end() < source.length() && source.charAt(m.end()) == ' ';
        numOfSpaces = 0;
        numOfTabs = 0;
        m = INDENT.matcher(source);
        // A text without an indented line, such as a one-line text, leaves both counts at 0.
        if (m.find()) {
            String indent = m.group(1);
            // The first character decides the kind: "\t\t" gives 2 tabs, four spaces give 4
            // spaces. A mixed "\t  " counts as 3 tabs.
            if (indent.charAt(0) == '\t') {
                numOfTabs = indent.length();
            } else {
                numOfSpaces = indent.length();
            }
        }
    }

    /** The comments that stood before each key of the text, by key. */
    public Map<String, String> getCommentKeyMap() {
        // This is the tokener's map, shared by all objects read from the same text.
        return commentKeyMap;
    }

    public int getNumOfSpaces() {
        return numOfSpaces;
    }

    public int getNumOfTabs() {
        return numOfTabs;
    }

    public boolean isNewlineFlag() {
        return newlineFlag;
    }

    public boolean isWindowsEOL() {
        return windowsEOL;
    }

    public boolean isEscapedSolidus() {
        return escapedSolidus;
    }

    public boolean getHasSpaceAfterColon() {
        return hasSpaceAfterColon;
    }
}
