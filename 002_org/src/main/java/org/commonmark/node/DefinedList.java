/*
 * List node that adds a marker character and a term string to the ListBlock state; accept
 * dispatches to the DefinedList overload of Visitor.
 */
package org.commonmark.node;

public class DefinedList extends ListBlock {

    public DefinedList() {
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }

    private char definedListMarker;
    private String term;

    public char getDefinedListMarker() {
        return definedListMarker;
    }

    public void setDefinedListMarker(char definedListMarker) {
        this.definedListMarker = definedListMarker;
    }

    public String getTerm() {
        return term;
    }

    public void setTerm(String term) {
        this.term = term;
    }
}
