// Stand-in for the minimal-json class of this name, in the modified form the JSON filters call (the served minimal-json lacks the skeleton and quote callbacks); reading hands on to org.json.
package com.eclipsesource.json;

/**
 * Receives the events of a {@link JsonParser}. Besides the values, the parser hands on all text between
 * them (white space and the characters <code>{ } [ ] : ,</code>) through {@link #handleSkeleton}, and tells
 * the quote character of each string, so a handler can write the text back as it was.
 *
 * @param <A> the type of the handler's array data
 * @param <O> the type of the handler's object data
 */
public abstract class JsonHandler<A, O> {

    /**
     * Unlike minimal-json, where every callback has an empty default body, all are abstract here,
     * so each handler must implement them all.
     */
    public abstract void startParsing();

    public abstract void endParsing();

    public abstract void handleSkeleton(String text);

    public abstract void startNull();

    public abstract void endNull();

    public abstract void startBoolean();

    public abstract void endBoolean(boolean value);

    public abstract void startString(char quote);

    public abstract void endString(String string, char quote);

    public abstract void startNumber();

    public abstract void endNumber(String string);

    public abstract A startArray();

    public abstract void endArray(A array);

    public abstract void startArrayValue(A array);

    public abstract void endArrayValue(A array);

    public abstract O startObject();

    public abstract void endObject(O object);

    public abstract void startObjectName(O object);

    public abstract void endObjectName(O object, String name);

    public abstract void startObjectValue(O object, String name);

    public abstract void endObjectValue(O object, String name);
}
