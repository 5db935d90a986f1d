package org.brarimex.foundation3.placeables;

/**
 * One piece of a paragraph's content: plain text, or (in subclasses) a placeable or a sub.
 */
public class TextHolder {

    /**
     * Subclasses pass null or "" here and may override getText.
     */
    private String _text;

    public TextHolder(String text) {
        _text = text;
    }

    public String getText() {
        return _text;
    }

    @Override
    public String toString() {
        // Can be null for a placeable without content, which string concatenation shows as "null".
        return getText();
    }
}
