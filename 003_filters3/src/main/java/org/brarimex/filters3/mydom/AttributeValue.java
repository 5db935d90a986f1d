package org.brarimex.filters3.mydom;

import java.util.ArrayList;
import java.util.List;

/**
 * The value of an attribute between its quotes, as text and entity reference nodes.
 */
public class AttributeValue implements Node
{
    private Element parent;
    private ArrayList<Node> content = new ArrayList<Node>();

    public short getNodeType()
    {
        // attribute value node
        return 6;
    }
    public void setParent(Element node)
    {
        this.parent = node;
    }
    public Element getParent()
    {
        return parent;
    }
    public void add(Node node)
    {
        content.add(node);
    }
    public List<Node> content()
    {
        return content;
    }
    /**
     * The value with its entity references resolved (an unknown entity stays as written).
     */
    public String getText()
    {
        return Element.textOf(content);
    }
    public String asXML()
    {
        // The quotes are separate text nodes of the Attribute, so this gives only the value as
        // written, with references unresolved.
        StringBuffer result = new StringBuffer();
        for (Node node : content)
        {
            result.append(node.asXML());
        }
        return result.toString();
    }
}
