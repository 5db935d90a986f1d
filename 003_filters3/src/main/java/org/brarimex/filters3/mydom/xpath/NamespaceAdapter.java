/*
 * Pairs a namespace with the element it belongs to. The element is optional and can be attached
 * later with setElement. toString prints the pair as [xmlns:prefix="uri", element=name], using
 * (null) when no element is set.
 */
package org.brarimex.filters3.mydom.xpath;

import org.brarimex.filters3.mydom.Element;
import org.brarimex.filters3.mydom.Namespace;

public class NamespaceAdapter
{
    private Element element;
    private Namespace namespace;
    
    public NamespaceAdapter(Namespace namespace)
    {
        this.namespace = namespace;
    }
    public NamespaceAdapter(Element element, Namespace namespace)
    {
        this.element = element;
        this.namespace = namespace;
    }
    public Element getElement()
    {
        return element;
    }
    public void setElement(Element element)
    {
        this.element = element;
    }
    public Namespace getNamespace()
    {
        return namespace;
    }
    public String toString()
    {
        return "[xmlns:" + namespace.getPrefix() + "=\"" + namespace.getURI() + "\", element=" + (element != null ? element.getName() : "(null)") + "]";
    }
}
