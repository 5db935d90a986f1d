/*
 * Holds a comment node of the mydom tree; the parser stores the text found between the markers and
 * asXML adds them back, giving the source form unchanged.
 */
package org.brarimex.filters3.mydom;

/**
 * A comment; the text is kept without the markers.
 */
public class Comment implements Node
{
    private Element parent;
    private String text;

    public Comment(String text)
    {
        this.text = text;
    }
    public short getNodeType()
    {
        // comment node
        return 11;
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
        return "<!--" + text + "-->";
    }
}
