package org.commonmark.node;

/**
 * An emoji written as text, ":smile:" or a shortcut such as ":-)" (see EmojiPattern).
 */
public class Emoji extends Node {

    /**
     * The text as written, colons included, e.g. ":smile:", not the emoji character.
     */
    private String literal;

    public Emoji(String literal) {
        this.literal = literal;
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }

    public String getLiteral() {
        return literal;
    }
}
