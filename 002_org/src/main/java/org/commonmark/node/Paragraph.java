/*
 * Paragraph node carrying a FIFO queue of prefix strings that starts as an empty LinkedList;
 * setPrefixes swaps in the given queue object itself.
 */
package org.commonmark.node;

import java.util.LinkedList;
import java.util.Queue;

/**
 * A paragraph node (leaf block).
 */
public class Paragraph extends Block {

    public Paragraph() {
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }

    private Queue<String> prefixes = new LinkedList<>();

    public Queue<String> getPrefixes() {
        return prefixes;
    }

    public void setPrefixes(Queue<String> prefixes) {
        this.prefixes = prefixes;
    }
}
