// Stand-in for commonmark's class of this name: it holds the members the Markdown filter calls, which the served commonmark lacks.
package org.commonmark.node;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Plain text, with backslash escapes removed; the characters that were escaped are remembered.
 */
public class Text extends Node {

    private String literal;
    /**
     * Insertion order is kept and repeats are dropped, so getEscapedChar gives the earliest
     * distinct escaped character. A clone shares this set with its original.
     */
    private final Set<Character> escapedChars = new LinkedHashSet<>();

    /**
     * Leaves the literal null until setLiteral.
     */
    public Text() {
    }

    public Text(String literal) {
        this.literal = literal;
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }

    public String getLiteral() {
        return literal;
    }

    public void setLiteral(String literal) {
        this.literal = literal;
    }

    public boolean isContainsEscapedChar() {
        return !escapedChars.isEmpty();
    }

    /**
     * The first escaped character; only meaningful when isContainsEscapedChar().
     */
    public Character getEscapedChar() {
        // Null when nothing was escaped.
        return escapedChars.isEmpty() ? null : escapedChars.iterator().next();
    }

    public Set<Character> getEscapedChars() {
        return escapedChars;
    }

    public void addEscapedChar(char ch) {
        escapedChars.add(ch);
    }
}
