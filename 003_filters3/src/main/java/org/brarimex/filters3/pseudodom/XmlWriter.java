package org.brarimex.filters3.pseudodom;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

import org.brarimex.foundation3.xml.XmlUtils;

/**
 * Writes the TXML of a PseudoDom into a string. Attribute values are written as given (callers
 * escape them); in element content a String is text and is escaped, a Tag writes its own markup.
 */
public class XmlWriter
{
    private StringBuilder xml = new StringBuilder();
    /**
     * Names pushed by startElement and popped by endElement, so each end tag closes the latest
     * open start. endElement with nothing open throws EmptyStackException.
     */
    private Stack<String> open = new Stack<String>();

    /**
     * Writes the XML declaration; a null encoding stands for UTF-8.
     */
    public void xmlDeclaration(String encoding)
    {
        xml.append("<?xml version=\"1.0\" encoding=\"").append(encoding == null ? "UTF-8" : encoding)
            .append("\"?>\n");
    }

    public void startElement(String name, Properties attributes)
    {
        startTag(name, attributes);
        xml.append(">");
        open.push(name);
    }

    public void endElement()
    {
        xml.append("</").append(open.pop()).append(">");
    }

    /**
     * Writes a whole element holding the given text and tags.
     */
    public void element(String name, Properties attributes, HeaderAttributes header, List<Object> content)
    {
        startTag(name, attributes);
        xml.append(">");
        // Null entries are skipped. element() leaves the open stack alone, so it may be called
        // between startElement and endElement.
        for (Object obj : content)
        {
            if (obj instanceof Tag)
            {
                xml.append(((Tag) obj).toString(header));
            }
            else if (obj != null)
            {
                xml.append(XmlUtils.encodeXmlEntities(obj.toString()));
            }
        }
        xml.append("</").append(name).append(">");
    }

    public String getXml()
    {
        return xml.toString();
    }

    private void startTag(String name, Properties attributes)
    {
        xml.append("<").append(name);
        if (attributes != null)
        {
            // Properties iterates in hash order, so attributes need not come out in the order they
            // were set.
            for (Map.Entry<Object, Object> entry : attributes.entrySet())
            {
                xml.append(' ').append(entry.getKey()).append("=\"").append(entry.getValue()).append('"');
            }
        }
    }
}
