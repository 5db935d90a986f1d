/*
 * Holds one attribute of the element tree: its qualified name, the namespace taken from that name,
 * a quote character and its child nodes. asXML renders the attribute by joining the XML of its
 * children in order. The last attribute-value node added becomes what getValue returns.
 */
package org.brarimex.filters3.mydom;

import java.util.ArrayList;
import java.util.List;

public class Attribute implements Node
{
    private Element parent;
    private ArrayList<Node> content = new ArrayList<Node>();
    private QName qname;
    /**
     * Defaults to the double quote; asXML never reads it, so any quoting in the output comes from
     * the child nodes.
     */
    private char quote = '"';
    private AttributeValue value;
    private Namespace namespace;

    public Attribute(QName qname)
    {
        this.qname = qname;
        // The namespace is cached from the name here and in setQName, so it follows name changes
        // only through those two paths.
        this.namespace = qname.getNamespace();
    }
    public short getNodeType()
    {
        // attribute node
        return 5;
    }
    public void setParent(Element node)
    {
        this.parent = node;
    }
    public Element getParent()
    {
        return parent;
    }
    public void setQName(QName qname)
    {
        this.qname = qname;
        this.namespace = qname.getNamespace();
    }
    public void add(Node node)
    {
        content.add(node);
        // attribute value node
        if (node.getNodeType() == 6)
        {
            // Each later value node replaces this reference, while every node stays in content in
            // insertion order.
            value = (AttributeValue) node;
        }
    }
    public void setName (QName qname)
    {
        // Unlike setQName, this leaves the cached namespace unchanged.
        this.qname = qname;
    }
    public void setQuote(char quote)
    {
        this.quote = quote;
    }
    public List<Node> content()
    {
        return this.content;
    }
    public ArrayList<Node> getContent()
    {
        return this.content;
    }
    public QName getName()
    {
        return qname;
    }
    public char getQuote()
    {
        return quote;
    }
    public AttributeValue getValue()
    {
        return value;
    }
    public Namespace getNamespace()
    {
        return namespace;
    }
    
    public String asXML()
    {
        StringBuffer result = new StringBuffer();

        int max = content.size();
        for (int i = 0; i < max; i++)
        {
            result.append(content.get(i).asXML());
        }

        return result.toString();
    }
}
