/*
 * Evaluates XPath expressions over the mydom tree through Jaxen. The constructor hands the
 * expression and the shared Navigator to BaseXPath, and Jaxen then asks the Navigator for every
 * axis step, name test and string value. Before each evaluation, getContext replaces this
 * instance's namespace context with one bound to the element nearest the node passed in. Prefixes
 * in the expression are therefore resolved against that node's scope first, and otherwise against
 * the first matching declaration found by a depth-first walk of the whole document. The Navigator
 * holds no fields, so one instance serves every expression.
 */
package org.brarimex.filters3.mydom.xpath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.brarimex.filters3.mydom.Attribute;
import org.brarimex.filters3.mydom.CDATA;
import org.brarimex.filters3.mydom.Comment;
import org.brarimex.filters3.mydom.Document;
import org.brarimex.filters3.mydom.Element;
import org.brarimex.filters3.mydom.Entity;
import org.brarimex.filters3.mydom.Namespace;
import org.brarimex.filters3.mydom.Node;
import org.brarimex.filters3.mydom.ProcessingInstruction;
import org.brarimex.filters3.mydom.Text;
import org.jaxen.BaseXPath;
import org.jaxen.Context;
import org.jaxen.DefaultNavigator;
import org.jaxen.JaxenConstants;
import org.jaxen.JaxenException;
import org.jaxen.NamespaceContext;
import org.jaxen.XPath;
import org.jaxen.saxpath.SAXPathException;

/**
 * XPath over the mydom tree (Jaxen). Entity references count as text nodes, namespace declarations
 * are not attributes, and an unprefixed element name is in no namespace even under a default
 * namespace declaration, so "/topic/body" finds the elements as {@code Element.getPath()} names
 * them. A prefix in the expression stands for the namespace it is declared for around the
 * context node, else anywhere in the document.
 */
public class MyDomXPath extends BaseXPath
{
    private static final long serialVersionUID = 1L;

    /**
     * BaseXPath parses the expression here, so a malformed expression fails with JaxenException at
     * construction rather than at evaluation.
     */
    public MyDomXPath(String xpathExpr) throws JaxenException
    {
        super(xpathExpr, Navigator.INSTANCE);
    }

    @Override
    protected Context getContext(Object node)
    {
        // Picks the element whose in-scope declarations resolve prefixes: a Document gives its
        // root element, an Element gives itself and any other Node gives its parent element.
        // Anything that is not a Node gives null, and then no prefix can be resolved through this
        // context.
        final Element context = node instanceof Document ? ((Document) node).getRootElement()
            : node instanceof Element ? (Element) node
            : node instanceof Node ? ((Node) node).getParent() : null;
        // The namespace context must be set before super.getContext builds the Jaxen Context from
        // this XPath. It is replaced on every call, so it follows the node most recently passed
        // in.
        setNamespaceContext(new NamespaceContext() {
            public String translateNamespacePrefixToUri(String prefix)
            {
                // Declarations in scope at the context element win. The whole tree is searched
                // from the root only when none of them maps the prefix and the element belongs to
                // a document. An unknown prefix yields null.
                Namespace ns = context == null ? null : context.getNamespaceForPrefix(prefix);
                if (ns == null && context != null && context.getDocument() != null)
                {
                    ns = findDeclaration(context.getDocument().getRootElement(), prefix);
                }
                return ns == null ? null : ns.getURI();
            }
        });
        return super.getContext(node);
    }

    /**
     * Searches depth first in document order, checking an element's own declarations before any
     * descendant's, and returns the first declaration whose prefix matches exactly, or null.
     * Example: the root declares nothing, its first child declares p for urn:a and its second
     * child declares p for urn:b; a context node outside both subtrees then gets urn:a.
     */
    private static Namespace findDeclaration(Element element, String prefix)
    {
        for (Namespace ns : element.declaredNamespaces())
        {
            if (ns.getPrefix().equals(prefix))
            {
                return ns;
            }
        }
        for (Element child : element.elements())
        {
            Namespace ns = findDeclaration(child, prefix);
            if (ns != null)
            {
                return ns;
            }
        }
        return null;
    }

    /**
     * Adapts mydom node types to Jaxen's navigator calls; it keeps no fields, so the single
     * INSTANCE is shared by all expressions.
     */
    static class Navigator extends DefaultNavigator
    {
        private static final long serialVersionUID = 1L;
        static final Navigator INSTANCE = new Navigator();

        /**
         * Children are the content list in order, so text, entity, comment and other non-element
         * nodes appear beside elements. Every other node has an empty child axis.
         */
        public Iterator<?> getChildAxisIterator(Object contextNode)
        {
            if (contextNode instanceof Document)
            {
                return ((Document) contextNode).content().iterator();
            }
            if (contextNode instanceof Element)
            {
                return ((Element) contextNode).content().iterator();
            }
            return JaxenConstants.EMPTY_ITERATOR;
        }

        /**
         * Copies the attributes into a new list without the xmlns declarations, which belong on
         * the namespace axis instead. An element whose only attributes are declarations therefore
         * has an empty attribute axis.
         */
        public Iterator<?> getAttributeAxisIterator(Object contextNode)
        {
            if (!(contextNode instanceof Element))
            {
                return JaxenConstants.EMPTY_ITERATOR;
            }
            List<Attribute> result = new ArrayList<Attribute>();
            for (Attribute attr : ((Element) contextNode).attributes())
            {
                if (!isNamespaceDeclaration(attr))
                {
                    result.add(attr);
                }
            }
            return result.iterator();
        }

        /**
         * Walks from the element up through its ancestors and keeps only the first declaration met
         * for each prefix, so an inner declaration shadows an outer one. Example: the element
         * declares p for urn:a and its parent declares p for urn:b and q for urn:c, so the axis
         * yields p=urn:a and q=urn:c. Each adapter is tied to the starting element, not the
         * declaring one, so a namespace node's parent is the element it was read from.
         */
        public Iterator<?> getNamespaceAxisIterator(Object contextNode)
        {
            if (!(contextNode instanceof Element))
            {
                return JaxenConstants.EMPTY_ITERATOR;
            }
            Element element = (Element) contextNode;
            List<NamespaceAdapter> result = new ArrayList<NamespaceAdapter>();
            List<String> seen = new ArrayList<String>();
            for (Element e = element; e != null; e = e.getParent())
            {
                for (Namespace ns : e.declaredNamespaces())
                {
                    if (!seen.contains(ns.getPrefix()))
                    {
                        seen.add(ns.getPrefix());
                        result.add(new NamespaceAdapter(element, ns));
                    }
                }
            }
            return result.iterator();
        }

        public Iterator<?> getParentAxisIterator(Object contextNode)
        {
            Object parent = getParentNode(contextNode);
            return parent == null ? JaxenConstants.EMPTY_ITERATOR : Collections.singletonList(parent).iterator();
        }

        /**
         * A root element, having no parent element, reports its Document so that upward steps
         * reach the document node. A namespace node reports the element it was read from. Any
         * other object must be a mydom Node.
         */
        public Object getParentNode(Object contextNode)
        {
            if (contextNode instanceof Document)
            {
                return null;
            }
            if (contextNode instanceof NamespaceAdapter)
            {
                return ((NamespaceAdapter) contextNode).getElement();
            }
            Element parent = ((Node) contextNode).getParent();
            if (parent == null && contextNode instanceof Element)
            {
                return ((Element) contextNode).getDocument();
            }
            return parent;
        }

        /**
         * Non-element nodes reach the document through their parent element, so a node with no
         * parent element gives null.
         */
        public Object getDocumentNode(Object contextNode)
        {
            if (contextNode instanceof Document)
            {
                return contextNode;
            }
            Element element = contextNode instanceof Element ? (Element) contextNode
                : contextNode instanceof NamespaceAdapter ? ((NamespaceAdapter) contextNode).getElement()
                : ((Node) contextNode).getParent();
            return element == null ? null : element.getDocument();
        }

        /**
         * Matches both a default declaration (qualified name xmlns) and a prefixed one (prefix
         * xmlns, as in xmlns:p).
         */
        private static boolean isNamespaceDeclaration(Attribute attr)
        {
            return attr.getName().getQualifiedName().equals("xmlns") || attr.getName().getPrefix().equals("xmlns");
        }

        /**
         * Example: an element written topic gets the empty string even when its name carries a
         * default namespace urn:a, so the unprefixed step topic matches it. The same element
         * written d:topic, with d declared for urn:d, gives urn:d.
         */
        private static String namespaceUri(Namespace ns, String prefix)
        {
            return ns == null || prefix.length() == 0 ? "" : ns.getURI();
        }

        public String getElementNamespaceUri(Object element)
        {
            Element e = (Element) element;
            return namespaceUri(e.getName().getNamespace(), e.getName().getPrefix());
        }

        public String getElementName(Object element)
        {
            return ((Element) element).getName().getName();
        }

        public String getElementQName(Object element)
        {
            return ((Element) element).getName().getQualifiedName();
        }

        public String getAttributeNamespaceUri(Object attr)
        {
            Attribute a = (Attribute) attr;
            return namespaceUri(a.getNamespace(), a.getName().getPrefix());
        }

        public String getAttributeName(Object attr)
        {
            return ((Attribute) attr).getName().getName();
        }

        public String getAttributeQName(Object attr)
        {
            return ((Attribute) attr).getName().getQualifiedName();
        }

        public boolean isDocument(Object object)
        {
            return object instanceof Document;
        }

        public boolean isElement(Object object)
        {
            return object instanceof Element;
        }

        public boolean isAttribute(Object object)
        {
            return object instanceof Attribute;
        }

        public boolean isNamespace(Object object)
        {
            return object instanceof NamespaceAdapter;
        }

        public boolean isComment(Object object)
        {
            return object instanceof Comment;
        }

        /**
         * Entity references and CDATA sections count as text, so text() selects them and
         * getElementStringValue includes them.
         */
        public boolean isText(Object object)
        {
            return object instanceof Text || object instanceof CDATA || object instanceof Entity;
        }

        public boolean isProcessingInstruction(Object object)
        {
            return object instanceof ProcessingInstruction;
        }

        public String getProcessingInstructionTarget(Object object)
        {
            return ((ProcessingInstruction) object).getTarget();
        }

        public String getProcessingInstructionData(Object object)
        {
            return ((ProcessingInstruction) object).getData();
        }

        public String getCommentStringValue(Object comment)
        {
            return ((Comment) comment).getText();
        }

        /**
         * Concatenates, in document order, the text-like nodes of the element and, recursively, of
         * its child elements; comments and processing instructions add nothing. Example:
         * <p>a<!--c--><b>b</b></p> gives ab.
         */
        public String getElementStringValue(Object element)
        {
            StringBuffer result = new StringBuffer();
            for (Node node : ((Element) element).content())
            {
                if (node instanceof Element)
                {
                    result.append(getElementStringValue(node));
                }
                else if (isText(node))
                {
                    result.append(getTextStringValue(node));
                }
            }
            return result.toString();
        }

        public String getAttributeStringValue(Object attr)
        {
            return ((Attribute) attr).getValue().getText();
        }

        public String getNamespaceStringValue(Object ns)
        {
            return ((NamespaceAdapter) ns).getNamespace().getURI();
        }

        public String getNamespacePrefix(Object ns)
        {
            return ((NamespaceAdapter) ns).getNamespace().getPrefix();
        }

        /**
         * An entity with a value gives that value. One without a value gives its asXML form, so
         * the reference itself stays in the string value.
         */
        public String getTextStringValue(Object text)
        {
            if (text instanceof CDATA)
            {
                return ((CDATA) text).getText();
            }
            if (text instanceof Entity)
            {
                Entity entity = (Entity) text;
                return entity.getValue() != null ? entity.getValue() : entity.asXML();
            }
            return ((Text) text).getText();
        }

        /**
         * Resolves only through declarations in scope at an element and, unlike the context built
         * in getContext, never searches the rest of the document. Any non-element gives null.
         */
        public String translateNamespacePrefixToUri(String prefix, Object element)
        {
            Namespace ns = element instanceof Element ? ((Element) element).getNamespaceForPrefix(prefix) : null;
            return ns == null ? null : ns.getURI();
        }

        /**
         * Expressions parsed through the navigator become MyDomXPath instances, so they evaluate
         * with this same navigator and namespace handling.
         */
        public XPath parseXPath(String xpath) throws SAXPathException
        {
            return new MyDomXPath(xpath);
        }
    }
}
