/*
 * Top of the element tree: it keeps top-level nodes in insertion order, tracks the root element
 * and the XML declaration as they are added, runs XPath queries over itself and writes everything
 * back in order. Use add to populate it, because content() returns the live list and nodes added
 * through that list skip the root and declaration bookkeeping.
 */
package org.brarimex.filters3.mydom;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.filters3.mydom.xpath.MyDomXPath;
import org.jaxen.JaxenException;
import org.jaxen.XPath;

public class Document implements Node
{
    private ArrayList<Node> content = new ArrayList<Node>();
    /**
     * When true, asXML puts the byte order mark character U+FEFF before everything else; only
     * setHasBOM changes it.
     */
    private boolean hasBOM;
    private XmlDeclaration xmlDecl;
    private Element rootElement;
    public Document() {}
    public short getNodeType()
    {
        // document node
        return 1;
    }
    public void add(Node node)
    {
        content.add(node);
        // first element node becomes the root; XML declaration node is remembered
        if (node.getNodeType() == 4 && rootElement == null)
        {
            rootElement = (Element) node;
        }
        else if (node.getNodeType() == 3)
        {
            xmlDecl = (XmlDeclaration) node;
        }
    }
    public void setParent(Element node) {
        // A document has no parent, so both parent accessors throw instead of returning null.
        throw new RuntimeException("parent not supported");
    }
    public Element getParent()
    {
        throw new RuntimeException("parent not supported");
    }  
    public List<Node> content()
    {
        return this.content;
    }
    public Element getRootElement()
    {
        return rootElement;
    }
    public boolean isHasBOM()
    {
        return hasBOM;
    }	
    public void setHasBOM(boolean hasBOM)
    {
        this.hasBOM = hasBOM;
    }	
    public XmlDeclaration getXmlDecl()
    {
        return xmlDecl;
    }
    
    public List<Node> selectNodes(String xpath)
    {
        try
        {
            // A new XPath object is compiled on each call, and the checked JaxenException is
            // rethrown unchecked so callers need no try block.
            XPath myxpath = new MyDomXPath(xpath);
            return myxpath.selectNodes(this);
        }
        catch (JaxenException ex)
        {
            throw new RuntimeException(ex);
        }
    }
    public Node selectSingleNode(String xpath)
    {
        try
        {
            XPath myxpath = new MyDomXPath(xpath);
            return (Node) myxpath.selectSingleNode(this);
        }
        catch (JaxenException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    public String asXML()
    {
        StringBuffer result = new StringBuffer();

        if (hasBOM) { result.append('\uFEFF'); }
        int max = content.size();
        for (int i = 0; i < max; i++)
        {
            result.append(content.get(i).asXML());
        }

        return result.toString();
    }
}
