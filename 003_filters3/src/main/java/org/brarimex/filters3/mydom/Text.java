/*
 * A plain text node whose string is returned by asXML and toString exactly as stored, with no
 * escaping. A stored "&amp;" is therefore written as "&amp;", and a bare "<" stays bare.
 */
package org.brarimex.filters3.mydom;

public class Text implements Node
{
    private Element parent;
    private String text;

    public Text(String text)
    {
        this.text = text;
    }

    public short getNodeType()
    {
        // text node
        return 7;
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

    public void setText(String newtext)
    {
        this.text = newtext;
    }

    public String toString()
    {
        return text;
    }
    
    public String asXML()
    {
        return this.text;
    }
}
