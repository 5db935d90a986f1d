// Stand-in for the minimal-json class of this name, in the modified form the JSON filters call (the served minimal-json lacks the skeleton and quote callbacks); reading hands on to org.json.
package com.eclipsesource.json;

import org.json.JSONTokener;

/**
 * Reads a JSON text and tells a {@link JsonHandler} what it finds, in the order of the text: strings may
 * stand in double or single quotes. org.json's tokener reads the characters and the string escapes.
 */
public class JsonParser {

    private final JsonHandler<Object, Object> handler;
    private JSONTokener x;

    @SuppressWarnings("unchecked")
    public JsonParser(JsonHandler<?, ?> handler) {
        this.handler = (JsonHandler<Object, Object>) handler;
    }

    /**
     * Malformed text throws org.json's JSONException, which the tokener's syntaxError returns,
     * where minimal-json's parser throws its own ParseException.
     */
    public void parse(String string) {
        x = new JSONTokener(string);
        handler.startParsing();
        skipWhiteSpace();
        readValue();
        if (skipWhiteSpace() != 0) {
            throw x.syntaxError("Unexpected character");
        }
        handler.endParsing();
    }

    private void readValue() {
        char c = x.next();
        switch (c) {
        case 'n':
            handler.startNull();
            readLiteral("ull");
            handler.endNull();
            break;
        case 't':
            handler.startBoolean();
            readLiteral("rue");
            handler.endBoolean(true);
            break;
        case 'f':
            handler.startBoolean();
            readLiteral("alse");
            handler.endBoolean(false);
            break;
        case '"':
        case '\'':
            handler.startString(c);
            handler.endString(x.nextString(c), c);
            break;
        case '[':
            readArray();
            break;
        case '{':
            readObject();
            break;
        default:
            if (c == '-' || (c >= '0' && c <= '9')) {
                readNumber(c);
            } else {
                throw x.syntaxError("Expected value");
            }
        }
    }

    private void readArray() {
        Object array = handler.startArray();
        handler.handleSkeleton("[");
        if (skipWhiteSpace() == ']') {
            x.next();
            handler.handleSkeleton("]");
        } else {
            for (char c = ','; c == ','; c = readSeparator(']')) {
                skipWhiteSpace();
                handler.startArrayValue(array);
                readValue();
                handler.endArrayValue(array);
                skipWhiteSpace();
            }
        }
        handler.endArray(array);
    }

    private void readObject() {
        Object object = handler.startObject();
        handler.handleSkeleton("{");
        if (skipWhiteSpace() == '}') {
            x.next();
            handler.handleSkeleton("}");
        } else {
            for (char c = ','; c == ','; c = readSeparator('}')) {
                skipWhiteSpace();
                handler.startObjectName(object);
                char quote = x.next();
                if (quote != '"' && quote != '\'') {
                    throw x.syntaxError("Expected name");
                }
                String name = x.nextString(quote);
                handler.endObjectName(object, name);
                if (skipWhiteSpace() != ':') {
                    throw x.syntaxError("Expected ':'");
                }
                x.next();
                handler.handleSkeleton(":");
                skipWhiteSpace();
                handler.startObjectValue(object, name);
                readValue();
                handler.endObjectValue(object, name);
                skipWhiteSpace();
            }
        }
        handler.endObject(object);
    }

    /** Reads ',' or the closing character, hands it on as skeleton and returns it. */
    private char readSeparator(char end) {
        char c = x.next();
        if (c != ',' && c != end) {
            throw x.syntaxError("Expected ',' or '" + end + "'");
        }
        handler.handleSkeleton(String.valueOf(c));
        return c;
    }

    private void readLiteral(String rest) {
        for (int i = 0; i < rest.length(); i++) {
            if (x.next() != rest.charAt(i)) {
                throw x.syntaxError("Expected '" + rest.charAt(i) + "'");
            }
        }
    }

    /**
     * Any run of digits, '.', 'e', 'E', '+' and '-' is taken as one number without checking its
     * grammar, so text such as 1-2 or 01 passes here. minimal-json's parser reads sign, integer,
     * fraction and exponent in turn and rejects such text.
     */
    private void readNumber(char first) {
        handler.startNumber();
        StringBuilder number = new StringBuilder().append(first);
        char c = x.next();
        for (; c != 0 && "0123456789.eE+-".indexOf(c) >= 0; c = x.next()) {
            number.append(c);
        }
        if (c != 0) {
            x.back();
        }
        handler.endNumber(number.toString());
    }

    /** Hands on the white space before the next character as skeleton; returns that character, unread. */
    private char skipWhiteSpace() {
        StringBuilder space = new StringBuilder();
        char c = x.next();
        for (; c == ' ' || c == '\t' || c == '\n' || c == '\r'; c = x.next()) {
            space.append(c);
        }
        if (c != 0) {
            x.back();
        }
        if (space.length() > 0) {
            handler.handleSkeleton(space.toString());
        }
        return c;
    }
}
