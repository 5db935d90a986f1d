// Stand-in for commonmark's class of this name: it holds the members the Markdown filter calls, which the served commonmark lacks.
package org.commonmark.node;

/**
 * Base of every node. Besides the tree links it carries the source text around the node's
 * content: the prefix written before it and the suffix written after it, so that the skeleton of
 * a converted file rebuilds the source.
 */
public abstract class Node implements Cloneable {

    private Node parent = null;
    private Node firstChild = null;
    private Node lastChild = null;
    private Node prev = null;
    private Node next = null;

    /**
     * Both are null until set.
     */
    private String prefix;
    private String suffix;
    /**
     * Nothing here resets this flag, and a clone copies its current value.
     */
    private boolean visited;

    public abstract void accept(Visitor visitor);

    public Node getNext() {
        return next;
    }

    public boolean hasNext() {
        return next != null;
    }

    public Node getFirstChild() {
        return firstChild;
    }

    public Node getLastChild() {
        return lastChild;
    }

    public Node getParent() {
        return parent;
    }

    protected void setParent(Node parent) {
        this.parent = parent;
    }

    public void appendChild(Node child) {
        // Unlinking first moves a node that is already in a tree instead of leaving it linked in
        // two places. Appending a child to its own parent moves it to the end.
        child.unlink();
        child.setParent(this);
        if (this.lastChild != null) {
            this.lastChild.next = child;
            child.prev = this.lastChild;
            this.lastChild = child;
        } else {
            this.firstChild = child;
            this.lastChild = child;
        }
    }

    public void unlink() {
        // The parent's first or last child is updated only when the node sat at that end. A node
        // with no parent or siblings just has its links cleared again.
        if (this.prev != null) {
            this.prev.next = this.next;
        } else if (this.parent != null) {
            this.parent.firstChild = this.next;
        }
        if (this.next != null) {
            this.next.prev = this.prev;
        } else if (this.parent != null) {
            this.parent.lastChild = this.prev;
        }
        this.parent = null;
        this.next = null;
        this.prev = null;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public boolean isVisited() {
        return visited;
    }

    public void setVisited(boolean visited) {
        this.visited = visited;
    }

    /**
     * A shallow copy: it shares the tree links of the original.
     */
    @Override
    public Object clone() {
        // The copy still points at the original's parent and neighbours. Inserting it with
        // appendChild unlinks it first, which rewires them as if the original had been removed.
        try {
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
