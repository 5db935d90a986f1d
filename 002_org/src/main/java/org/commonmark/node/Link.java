// Stand-in for commonmark's class of this name: it holds the members the Markdown filter calls, which the served commonmark lacks.
package org.commonmark.node;

/**
 * A link. For an inline link "[text](dest "title")" the value trailing space is the space after
 * the destination and the title trailing space the space after the title, both up to the next
 * part; an autolink is written "<dest>".
 */
public class Link extends Node {

    private String destination;
    /**
     * Null when the link has no title, so check it before writing a quoted title.
     */
    private String title;
    private boolean autoLink;
    /**
     * These start empty rather than null, so a link that never sets them adds nothing when written
     * back. For [t](dest  "x" ) the value space is "  " and the title space is " ".
     */
    private String valueTrailingSpace = "";
    private String titleTrailingSpace = "";

    public Link(String destination, String title) {
        this.destination = destination;
        this.title = title;
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }

    public String getDestination() {
        return destination;
    }

    /**
     * Null when the link has no title.
     */
    public String getTitle() {
        return title;
    }

    public boolean isAutoLink() {
        return autoLink;
    }

    public void setAutoLink(boolean autoLink) {
        this.autoLink = autoLink;
    }

    public String getValueTrailingSpace() {
        return valueTrailingSpace;
    }

    public void setValueTrailingSpace(String valueTrailingSpace) {
        this.valueTrailingSpace = valueTrailingSpace;
    }

    public String getTitleTrailingSpace() {
        return titleTrailingSpace;
    }

    public void setTitleTrailingSpace(String titleTrailingSpace) {
        this.titleTrailingSpace = titleTrailingSpace;
    }
}
