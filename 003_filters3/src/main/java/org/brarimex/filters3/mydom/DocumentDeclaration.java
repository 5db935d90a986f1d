/*
 * Keeps a document type declaration as its exact source text, which getOriginal, getDocDecl and
 * asXML all return, so it is written back unchanged. As with Document, any parent access throws.
 */
package org.brarimex.filters3.mydom;

public class DocumentDeclaration implements Node
{
    private String original;
    public DocumentDeclaration(String original)
    {
        this.original = original;
    }
    public short getNodeType()
    {
        // document type declaration node
        return 2;
    }
    public void setParent(Element node) {
        throw new RuntimeException("parent not supported");
    }
    public Element getParent()
    {
        throw new RuntimeException("parent not supported");
    }  
    public String getOriginal()
    {
        return original;
    }
    public String getDocDecl()
    {
        return original;
    }
    public String asXML()
    {
        return this.original;
    }
}
