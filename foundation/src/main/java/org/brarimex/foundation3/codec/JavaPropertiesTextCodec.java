package org.brarimex.foundation3.codec;

/**
 * Plain-text values of Java .properties files, escaped as java.util.Properties.store writes them:
 * on top of JavaPropertiesCodec, leading blanks (which load would drop) and the characters
 * '=', ':', '#' and '!' get a backslash.
 */
public class JavaPropertiesTextCodec extends JavaPropertiesCodec {
    @Override
    protected boolean mustEscape(String text, int pos) {
        char ch = text.charAt(pos);
        if (ch == ' ') {
            // A blank is escaped only while everything before it is blanks; at position 0 the
            // prefix is empty and still counts.
            return text.substring(0, pos).chars().allMatch(c -> c == ' ');
        }
        // Other blanks go through unescaped, because load only drops blanks at the start of a
        // value.
        return ch == '=' || ch == ':' || ch == '#' || ch == '!';
    }
}
