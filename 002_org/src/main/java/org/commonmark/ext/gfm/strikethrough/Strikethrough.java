// Stand-in for commonmark's class of this name: it holds the members the Markdown filter calls, which the served commonmark lacks.
package org.commonmark.ext.gfm.strikethrough;

import org.commonmark.node.CustomNode;

/**
 * Inline text between two "~~" delimiters. A copy marked as end tag stands for the closing
 * delimiter when the filter flattens the node.
 */
public class Strikethrough extends CustomNode {

    /**
     * Both getters return this one string, so the opening and closing delimiter always match, e.g.
     * "~~" on both sides.
     */
    private String delimiter;
    private boolean endTag;

    public Strikethrough(String delimiter) {
        this.delimiter = delimiter;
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
