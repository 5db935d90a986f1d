// Stand-in for commonmark's class of this name: it holds the members the Markdown filter calls, which the served commonmark lacks.
package org.commonmark.node;

/**
 * Inline code. The level is the number of backticks around the literal.
 */
public class Code extends Node {

    private String literal;
    /**
     * Level 2 means the source was ``a`b``, which lets the literal hold a single backtick.
     */
    private int level;

    public Code(String literal, int level) {
        this.literal = literal;
        this.level = level;
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }

    public String getLiteral() {
        return literal;
    }

    public int getLevel() {
        return level;
    }
}
