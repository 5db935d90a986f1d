/*
 * Inline HTML node holding the raw literal plus a tag name, a placeable closing type and a BR
 * flag, all unset (null or false) until their setters run; accept dispatches to the HtmlInline
 * overload of Visitor.
 */
package org.commonmark.node;

import org.brarimex.foundation3.placeables.PlaceableClosingType;

/**
 * An inline HTML element.
 */
public class HtmlInline extends Node {

    public HtmlInline() {}

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }

    private String literal;
    private String tagName;
    private PlaceableClosingType closingType;
    /**
     * Read through isBRTag and written through setBRTag; it defaults to false.
     */
    private boolean isBRTag;

    public String getLiteral() {
        return literal;
    }

    public void setLiteral(String literal) {
        this.literal = literal;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public PlaceableClosingType getClosingType() {
        return closingType;
    }

    public void setClosingType(PlaceableClosingType closingType) {
        this.closingType = closingType;
    }

    public boolean isBRTag() {
        return isBRTag;
    }

    public void setBRTag(boolean isBRTag) {
        this.isBRTag = isBRTag;
    }
}
