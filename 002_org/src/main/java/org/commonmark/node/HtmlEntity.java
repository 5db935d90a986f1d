package org.commonmark.node;

/**
 * An HTML entity or numeric character reference such as "&amp;amp;" or "&amp;#169;", with the
 * character it stands for.
 */
public class HtmlEntity extends Node {

    /**
     * Both forms are kept: the literal, e.g. "&amp;", for the source, and the decoded character,
     * here "&", for the text.
     */
    private String literal;
    private String decodedEntity;

    public HtmlEntity(String literal, String decodedEntity) {
        this.literal = literal;
        this.decodedEntity = decodedEntity;
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }

    public String getLiteral() {
        return literal;
    }

    public String getDecodedEntity() {
        return decodedEntity;
    }
}
