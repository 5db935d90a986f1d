// Stand-in for commonmark's class of this name: it holds the members the Markdown filter calls, which the served commonmark lacks.
package org.commonmark.node;

/**
 * A block quote; its prefix is the quote marker of its lines (e.g. "> ", or "> > " for a quote in
 * a quote). The level counts the quotes it is nested in, 1 for a top quote.
 */
public class BlockQuote extends Block {

    /**
     * Starts at 1, the value for a quote not inside another, so whoever nests quotes must raise
     * it.
     */
    private int level = 1;

    public BlockQuote() {
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Whether the quote's own suffix is to be written at the end of each of its paragraphs. Never
     * so here: MarkdownParser gives the text after a quote's paragraphs to the paragraphs'
     * suffixes, and the quote's suffix stays empty.
     */
    public boolean isMutipleSuffixBlockQuote() {
        // Constant false, so code that writes a quote's suffix after each paragraph never takes
        // that path.
        return false;
    }
}
