/*
 * A node for a CDATA section that stores the text without markers; asXML wraps it again, so "a<b"
 * is written as <![CDATA[a<b]]>.
 */
package org.brarimex.filters3.mydom;

public class CDATA implements Node
{
    private Element parent;
    private String text;
    public CDATA(String text)
    {
        this.text = text;
    }
    public short getNodeType()
    {
        // CDATA node
        return 8;
    }
    public void setParent(Element node)
    {
        this.parent = node;
    }
    public Element getParent()
    {
        return parent;
    }
    public String getText()
    {
        return text;
    }
    public String asXML()
    {
        return "<![CDATA[" + text + "]]>";
    }
}
