/*
 * Holds the XML declaration as its exact source text, which asXML returns unchanged.
 */
package org.brarimex.filters3.mydom;

/**
 * The XML declaration, kept as its source text.
 */
public class XmlDeclaration implements Node
{
    private String original;

    public XmlDeclaration(String original)
    {
        this.original = original;
    }
    public short getNodeType()
    {
        // XML declaration node
        return 3;
    }
    /**
     * The declaration stands before the root element, outside any element, so it takes no parent;
     * both accessors throw.
     */
    public void setParent(Element node) {
        throw new RuntimeException("parent not supported");
    }
    public Element getParent()
    {
        throw new RuntimeException("parent not supported");
    }
    public String asXML()
    {
        return original;
    }
}
