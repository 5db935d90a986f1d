package org.brarimex.filters3.mydom;

/**
 * An entity or character reference; the value is the text it stands for, or null when unknown.
 */
public class Entity implements Node
{
    private Element parent;
    private String name;
    private String value;

    public Entity(String name, String value)
    {
        this.name = name;
        this.value = value;
    }
    public short getNodeType()
    {
        // entity reference node
        return 9;
    }
    public void setParent(Element node)
    {
        this.parent = node;
    }
    public Element getParent()
    {
        return parent;
    }
    /**
     * The name between '&amp;' and ';', e.g. "amp" or "#160".
     */
    public String getName()
    {
        return name;
    }
    public String getValue()
    {
        // Null when the parser could not resolve the reference.
        return value;
    }
    public String asXML()
    {
        // The name is kept as read, e.g. "#xA0" or "#160", so a character reference is written
        // back in its original form.
        return "&" + name + ";";
    }
}
