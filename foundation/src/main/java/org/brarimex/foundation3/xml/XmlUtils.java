package org.brarimex.foundation3.xml;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * XML escaping and dom4j helpers.
 */
public final class XmlUtils {
    /**
     * Only static helpers; never instantiated.
     */
    private XmlUtils() {
    }

    /**
     * Escapes text for XML character data: &amp;, &lt; and &gt;.
     */
    public static String encodeXmlEntities(String s) {
        return encode(s, false, false);
    }

    /**
     * Escapes text for an attribute in double quotes: also the double quote.
     */
    public static String encodeXmlEntitiesDoubleQuote(String s) {
        return encode(s, true, false);
    }

    /**
     * Escapes text for an attribute in single quotes: also the apostrophe.
     */
    public static String encodeXmlEntitiesSingleQuote(String s) {
        return encode(s, false, true);
    }

    /**
     * Escapes &amp;, &lt;, &gt;, the double quote and the apostrophe.
     */
    public static String encodeXmlEntitiesFull(String s) {
        return encode(s, true, true);
    }

    /**
     * A null input gives null. The quote and the apostrophe are escaped only when their flag is
     * set, and every other character is copied as is.
     */
    private static String encode(String s, boolean quot, boolean apos) {
        if (s == null) {
            return null;
        }
        // Leaves room for a few expansions; the builder grows beyond that as needed.
        StringBuilder result = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
            case '&': result.append("&amp;"); break;
            case '<': result.append("&lt;"); break;
            case '>': result.append("&gt;"); break;
            case '"':
                result.append(quot ? "&quot;" : "\"");
                break;
            case '\'':
                result.append(apos ? "&apos;" : "'");
                break;
            default:
                result.append(ch);
            }
        }
        return result.toString();
    }

    /**
     * Resolves the five predefined entities and numeric character references; other entities stay.
     */
    public static String decodeXmlEntities(String s) {
        // A string without '&' comes back as the same instance, with no copy.
        if (s == null || s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder result = new StringBuilder(s.length());
        int pos = 0;
        int amp;
        while ((amp = s.indexOf('&', pos)) >= 0) {
            result.append(s, pos, amp);
            // This takes the first ';' anywhere after the '&'. For "a & b; &amp;" the name is "
            // b", which is no entity, so that '&' stays and "&amp;" still decodes to "&".
            int semi = s.indexOf(';', amp);
            // With no ';' after the '&', the '&' is kept as text.
            String value = semi < 0 ? null : decodeEntity(s.substring(amp + 1, semi));
            if (value == null) {
                result.append('&');
                // Decoding resumes just after the '&', so an entity that starts inside the skipped
                // text is still decoded.
                pos = amp + 1;
            } else {
                result.append(value);
                pos = semi + 1;
            }
        }
        result.append(s, pos, s.length());
        return result.toString();
    }

    private static String decodeEntity(String name) {
        switch (name) {
        case "amp": return "&";
        case "lt": return "<";
        case "gt": return ">";
        case "quot": return "\"";
        case "apos": return "'";
        default:
            // A name that is not one of the five and does not start with '#' is left undecoded.
            if (name.length() < 2 || name.charAt(0) != '#') {
                return null;
            }
            try {
                // "#x41" and "#65" both give "A". "#x" with no digits, an overflowing number or a
                // value above 0x10FFFF gives null, and the text stays as it is.
                int code = name.charAt(1) == 'x' || name.charAt(1) == 'X'
                        ? Integer.parseInt(name.substring(2), 16)
                        : Integer.parseInt(name.substring(1));
                return Character.isValidCodePoint(code) ? new String(Character.toChars(code)) : null;
            } catch (NumberFormatException ex) {
                return null;
            }
        }
    }

    /**
     * @return the start tag of the element with its attributes and the namespaces it declares,
     *         for example &lt;g id="1"&gt;
     */
    public static String elementToString(Element element) {
        return startTag(element, true);
    }

    /**
     * @return the whole element as XML, its own and its descendants' names without prefix and
     *         namespace declarations, for example &lt;g id="1"/&gt;
     */
    public static String asXmlNoNamespace(Element element) {
        return withoutNamespace(element).asXML();
    }

    /**
     * Builds a new tree and leaves the element untouched. Attributes are added again by local name
     * only. Namespace nodes are dropped, and child elements are stripped recursively.
     */
    private static Element withoutNamespace(Element element) {
        Element copy = DocumentHelper.createElement(element.getName());
        for (Attribute attr : element.attributes()) {
            copy.addAttribute(attr.getName(), attr.getValue());
        }
        for (Node node : element.content()) {
            if (node instanceof Element) {
                copy.add(withoutNamespace((Element) node));
            } else if (!(node instanceof Namespace)) {
                // Cloned because a dom4j node belongs to one parent; adding the original would
                // take it from the source tree.
                copy.add((Node) node.clone());
            }
        }
        return copy;
    }

    /**
     * Writes only the start tag, never a self-closing "/>", and no content. Attribute values are
     * escaped for double quotes.
     */
    private static String startTag(Element element, boolean withNamespaces) {
        StringBuilder result = new StringBuilder("<");
        result.append(withNamespaces ? element.getQualifiedName() : element.getName());
        if (withNamespaces) {
            List<Namespace> declared = new ArrayList<>(element.declaredNamespaces());
            Namespace own = element.getNamespace();
            Element parent = element.getParent();
            // The element's own namespace is declared first, unless it is already declared here,
            // is inherited from the parent under the same prefix, or has an empty URI.
            if (own != null && !own.getURI().isEmpty() && !declared.contains(own)
                    && (parent == null || !own.equals(parent.getNamespaceForPrefix(own.getPrefix())))) {
                declared.add(0, own);
            }
            for (Namespace ns : declared) {
                result.append(' ').append(ns.asXML());
            }
        }
        for (Attribute attr : element.attributes()) {
            result.append(' ').append(withNamespaces ? attr.getQualifiedName() : attr.getName()).append("=\"")
                    .append(encodeXmlEntitiesDoubleQuote(attr.getValue())).append('"');
        }
        return result.append('>').toString();
    }

    /**
     * @return the XML of the element's content, without the element's own tags; namespaces
     *         declared on the element are not repeated on its children
     */
    public static String getInnerXml(Element element) {
        // An empty element would be written self-closing, with no "</" to cut at.
        if (element.nodeCount() == 0) {
            return "";
        }
        String xml = write(element, new OutputFormat());
        // The first '>' ends the start tag and the last "</" begins the end tag; the text between
        // them is the content.
        return xml.substring(xml.indexOf('>') + 1, xml.lastIndexOf("</"));
    }

    /**
     * @return the element as indented XML
     */
    public static String elementToPrettyString(Element element) {
        return write(element, OutputFormat.createPrettyPrint());
    }

    /**
     * A StringWriter holds the output. Any IOException is rethrown unchecked, so callers declare
     * nothing.
     */
    private static String write(Element element, OutputFormat format) {
        StringWriter out = new StringWriter();
        try {
            XMLWriter writer = new XMLWriter(out, format);
            writer.write(element);
            writer.flush();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        return out.toString();
    }

    /**
     * Replaces the element by its content, in place in its parent.
     */
    public static void removeElementPullupContent(Element element) {
        Element parent = element.getParent();
        if (parent == null) {
            return;
        }
        // dom4j's content() list is backed by the parent, so editing it edits the parent.
        List<Node> siblings = parent.content();
        int index = siblings.indexOf(element);
        List<Node> children = new ArrayList<>();
        for (Node node : element.content()) {
            // Namespace declarations stay behind, so they are not moved onto the parent.
            if (!(node instanceof Namespace)) {
                children.add(node);
            }
        }
        // The children are detached first; a node still belonging to this element could not be
        // added to the parent.
        element.clearContent();
        siblings.remove(index);
        siblings.addAll(index, children);
    }
}
