package com.org.json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads JSON text with org.json's tokener. On top of it: objects and arrays come out as the com.org.json
 * types, single-quoted strings as {@link JSONSQString}, and comments (// and /* *&#47;) are skipped like
 * whitespace and kept for the key that follows them.
 */
public class JSONTokener extends org.json.JSONTokener {

    /**
     * Kept whole so that JSONObject can work out the layout from it.
     */
    final String source;
    /** Comments for each key, shared by every object read from this text. */
    final Map<String, String> commentKeyMap = new LinkedHashMap<String, String>();
    /** The first object read, which holds the style of the whole text. */
    JSONObject style;
    /**
     * Collects comment text until takeComments empties it.
     */
    private final StringBuilder comments = new StringBuilder();

    public JSONTokener(String s) {
        super(s);
        this.source = s;
    }

    @Override
    public char nextClean() {
        for (;;) {
            // next() returns 0 at the end of the text.
            char c = next();
            if (c == '/') {
                char d = next();
                if (d == '/') {
                    comments.append("//");
                    // Stops on the line break without consuming it for the comment. The step below
                    // then appends that break, so the comment ends its own line.
                    for (c = next(); c != 0 && c != '\n' && c != '\r'; c = next()) {
                        comments.append(c);
                    }
                } else if (d == '*') {
                    comments.append("/*");
                    for (char p = 0; !(p == '*' && c == '/'); ) {
                        p = c;
                        c = next();
                        if (c == 0) {
                            throw syntaxError("Unclosed comment");
                        }
                        comments.append(c);
                    }
                    // Goes on skipping any white space or further comments that follow.
                    continue;
                } else {
                    throw syntaxError("Unexpected '/'");
                }
            }
            // 0 is the end of the text; anything above ' ' is a token character.
            if (c == 0 || c > ' ') {
                return c;
            }
            // Keep the layout between comments, so each comment stays on its own line
            if (comments.length() > 0) {
                // White space is collected only after a comment has been read. Leading white space
                // is not kept, and takeComments trims the rest.
                comments.append(c);
            }
        }
    }

    @Override
    public Object nextValue() {
        char c = nextClean();
        switch (c) {
        case '{':
            // Steps back so that the JSONObject constructor reads the '{' itself and checks it.
            back();
            return new JSONObject(this);
        case '[':
            back();
            return new JSONArray(this);
        case '\'':
            // The opening quote has already been consumed. nextString reads up to the matching
            // quote and resolves escapes.
            return new JSONSQString(nextString(c));
        default:
            // org.json reads the value again through nextClean, which is the overridden one here.
            back();
            return super.nextValue();
        }
    }

    @Override
    public JSONException syntaxError(String message) {
        // The tokener's toString adds the current read position to the message.
        return new JSONException(message + toString());
    }

    /** Returns the comments read since the last call, trimmed. */
    String takeComments() {
        // Trimming drops the line break kept after a // comment.
        String s = comments.toString().trim();
        comments.setLength(0);
        return s;
    }
}
