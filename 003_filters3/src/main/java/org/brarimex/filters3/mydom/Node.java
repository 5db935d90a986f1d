package org.brarimex.filters3.mydom;

/**
 * A node of the mydom tree, which keeps a document exactly as it was written. Node type codes:
 * 1 document, 2 document type declaration, 3 XML declaration, 4 element, 5 attribute,
 * 6 attribute value, 7 text, 8 CDATA, 9 entity reference, 10 processing instruction, 11 comment.
 */
public interface Node
{
    public short getNodeType();

    /**
     * Nodes outside any element keep a null parent. XmlDeclaration throws on both parent calls.
     */
    public void setParent(Element node);

    public Element getParent();

    /**
     * The node in its source form.
     */
    public String asXML();
}
