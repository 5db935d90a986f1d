// Stand-in for commonmark's class of this name: it holds the members the Markdown filter calls, which the served commonmark lacks.
package org.commonmark.node;

/**
 * Emphasis written with a delimiter run ("**" or "__"). A copy marked as end tag stands for the
 * closing delimiter when the filter flattens the node.
 */
public class StrongEmphasis extends Node {

    /**
     * Both getters return this one string, so the opening and closing delimiter always match, e.g.
     * "**" on both sides.
     */
    private String delimiter;
    private boolean endTag;

    public StrongEmphasis(String delimiter) {
        this.delimiter = delimiter;
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }

    public String getOpeningDelimiter() {
        return delimiter;
    }

    public String getClosingDelimiter() {
        return delimiter;
    }

    public boolean isEndTag() {
        return endTag;
    }

    /**
     * Set only on the copy standing for the closing delimiter; a new node starts as false.
     */
    public void setEndTag(boolean endTag) {
        this.endTag = endTag;
    }
}
