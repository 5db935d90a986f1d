package org.brarimex.filters3.mydom;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.filters3.mydom.xpath.MyDomXPath;
import org.jaxen.JaxenException;
import org.jaxen.XPath;

/**
 * Element node. The start tag is kept as text nodes ("&lt;name", blanks, "&gt;" or "/&gt;") and
 * attribute nodes in written order; the end tag as one text node, none for an empty-element tag.
 */
public class Element implements Node
{
    private Element parent;
    private Document document;
    private QName qname;
    private ArrayList<Node> startTag = new ArrayList<Node>();
    private ArrayList<Node> content = new ArrayList<Node>();
    private ArrayList<Node> endTag = new ArrayList<Node>();
    private ArrayList<Namespace> declaredNamespaces = new ArrayList<Namespace>();

    public Element(QName qname)
    {
        this.qname = qname;
    }
    public short getNodeType()
    {
        // element node
        return 4;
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
     * The document of the element, found through the root element.
     */
    public Document getDocument()
    {
        // Only the root's document field is read. A subtree whose root has none gives null.
        Element root = this;
        while (root.parent != null)
        {
            root = root.parent;
        }
        return root.document;
    }
    public void setDocument(Document document)
    {
        this.document = document;
    }
    public QName getName()
    {
        return qname;
    }
    public void setQName(QName qname)
    {
        this.qname = qname;
    }
    public void addToStartTag(Node node)
    {
        node.setParent(this);
        startTag.add(node);
    }
    public void addToEndTag(Node node)
    {
        node.setParent(this);
        endTag.add(node);
    }
    public void add(Node node)
    {
        node.setParent(this);
        content.add(node);
    }
    public void addNamespace(Namespace namespace)
    {
        // Holds only the declarations made on this start tag. getNamespaceForPrefix walks up to
        // the ancestors.
        declaredNamespaces.add(namespace);
    }
    public List<Namespace> declaredNamespaces()
    {
        return declaredNamespaces;
    }
    public List<Node> getStartTagContent()
    {
        return startTag;
    }
    public List<Node> getEndTagContent()
    {
        return endTag;
    }
    public List<Node> content()
    {
        return content;
    }
    public boolean hasContent()
    {
        // False both for an empty-element tag and for <a></a>.
        return !content.isEmpty();
    }
    public List<Attribute> attributes()
    {
        List<Attribute> result = new ArrayList<Attribute>();
        for (Node node : startTag)
        {
            // Keeps only attribute nodes (type 5). The "<name", blank and ">" text nodes are
            // skipped.
            if (node.getNodeType() == 5)
            {
                result.add((Attribute) node);
            }
        }
        return result;
    }
    /**
     * The attribute of the given (qualified) name, or null.
     */
    public Attribute attribute(String name)
    {
        for (Attribute attr : attributes())
        {
            // Compares the qualified name as written, so "lang" does not find "xml:lang".
            if (attr.getName().getQualifiedName().equals(name))
            {
                return attr;
            }
        }
        return null;
    }
    public List<Element> elements()
    {
        List<Element> result = new ArrayList<Element>();
        for (Node node : content)
        {
            if (node.getNodeType() == 4)
            {
                result.add((Element) node);
            }
        }
        return result;
    }
    /**
     * The namespace a prefix stands for here ("" is the default namespace), or null.
     */
    public Namespace getNamespaceForPrefix(String prefix)
    {
        // Walks from this element up to the root, so an inner declaration of a prefix hides an
        // outer one.
        for (Element element = this; element != null; element = element.parent)
        {
            for (Namespace ns : element.declaredNamespaces)
            {
                if (ns.getPrefix().equals(prefix))
                {
                    return ns;
                }
            }
        }
        return null;
    }
    /**
     * The location of the element from the root, e.g. "/topic/body/p".
     */
    public String getPath()
    {
        // Qualified names with no position index, so sibling p elements all give "/topic/body/p".
        String name = "/" + qname.getQualifiedName();
        return parent == null ? name : parent.getPath() + name;
    }
    /**
     * The text of the direct content: text, CDATA and resolved entity references.
     */
    public String getText()
    {
        return textOf(content);
    }
    /**
     * The text of the leading text and entity nodes of the content, entity references resolved:
     * HTML that was written escaped in the element. The nodes from the first other one on are
     * left to {@link #getUnhandledNodes()}.
     */
    public String getHtmlEmbeddedText()
    {
        return textOf(content.subList(0, firstUnhandled()));
    }
    public List<Node> getUnhandledNodes()
    {
        // A view of content: changes through it change the element, and a later structural change
        // to content makes the view throw on use.
        return content.subList(firstUnhandled(), content.size());
    }
    /**
     * Whether the embedded HTML holds a &amp;quot; reference.
     */
    public boolean isDoubleQuoteEncodedInHtmlEmbedded()
    {
        return hasEmbeddedEntity("quot");
    }
    public boolean isSingleQuoteEncodedInHtmlEmbedded()
    {
        return hasEmbeddedEntity("apos");
    }
    private boolean hasEmbeddedEntity(String name)
    {
        for (Node node : content.subList(0, firstUnhandled()))
        {
            if (node.getNodeType() == 9 && name.equals(((Entity) node).getName()))
            {
                return true;
            }
        }
        return false;
    }
    private int firstUnhandled()
    {
        int i = 0;
        // Only text (7) and entity (9) nodes count; the first element, CDATA, comment or PI ends
        // the run. For content "a ", &lt;, "b", <i>, "c", the embedded text is "a <b" and the
        // unhandled nodes are <i> and "c".
        while (i < content.size() && (content.get(i).getNodeType() == 7 || content.get(i).getNodeType() == 9))
        {
            i++;
        }
        return i;
    }
    static String textOf(List<Node> nodes)
    {
        StringBuffer result = new StringBuffer();
        for (Node node : nodes)
        {
            switch (node.getNodeType())
            {
            case 7:
                result.append(((Text) node).getText());
                break;
            case 8:
                result.append(((CDATA) node).getText());
                break;
            case 9:
                Entity entity = (Entity) node;
                // An unknown entity keeps its source form, e.g. "&foo;".
                result.append(entity.getValue() != null ? entity.getValue() : entity.asXML());
                break;
            // Elements, comments and PIs add nothing, so the text never includes child elements.
            default:
            }
        }
        return result.toString();
    }
    /**
     * A malformed XPath expression surfaces as an unchecked RuntimeException wrapping the Jaxen
     * exception.
     */
    public Node selectSingleNode(String xpath)
    {
        try
        {
            // The expression is compiled again on every call.
            XPath myxpath = new MyDomXPath(xpath);
            return (Node) myxpath.selectSingleNode(this);
        }
        catch (JaxenException ex)
        {
            throw new RuntimeException(ex);
        }
    }
    /**
     * Start tag, content, then end tag reproduce the source. The end tag is empty for an
     * empty-element tag.
     */
    public String asXML()
    {
        StringBuffer result = new StringBuffer();
        for (Node node : startTag)
        {
            result.append(node.asXML());
        }
        for (Node node : content)
        {
            result.append(node.asXML());
        }
        for (Node node : endTag)
        {
            result.append(node.asXML());
        }
        return result.toString();
    }
    public String toString()
    {
        return qname.getQualifiedName();
    }
}
