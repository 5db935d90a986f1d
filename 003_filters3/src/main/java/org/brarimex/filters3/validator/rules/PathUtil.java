/*
 * Builds slash-separated, XPath-like location strings for dom4j elements, attributes, text and
 * CDATA nodes. Each public method makes a buffer and passes it to a private overload. That
 * overload first recurses up the parent chain, so ancestors are written root first, and then
 * appends its own step. For example, attribute id on b inside a gives "/a/b/@id", and the text of
 * b gives "/a/b/text()".
 */
package org.brarimex.filters3.validator.rules;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.CDATA;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.Text;

public class PathUtil {

	public static String getPath(Element element) {
		final StringBuffer sb = new StringBuffer();
		getPath(element, sb);
		return sb.toString();
	}

	public static String getPath(Attribute attr) {
		final StringBuffer sb = new StringBuffer();
		getPath(attr, sb);
		return sb.toString();
	}

	public static String getPath(Node node) {
		final StringBuffer sb = new StringBuffer();

		// Node types other than these four append nothing, so the method returns an empty string
		// for them.
		switch (node.getNodeType()) {
		case Node.ELEMENT_NODE:
			getPath((Element) node, sb);
			break;
		case Node.ATTRIBUTE_NODE:
			getPath((Attribute) node, sb);
			break;
		case Node.TEXT_NODE:
			getPath((Text) node, sb);
			break;
		case Node.CDATA_SECTION_NODE:
			getPath((CDATA) node, sb);
			break;
		default: {
			// nothing
		}
		}
		return sb.toString();
	}

	private static void getPath(Element element, StringBuffer sb) {
		final Element parent = element.getParent();
		if (parent != null) {
			getPath(parent, sb);
		}
		// Because the parent is written before this step, every element path begins with "/".
		sb.append("/").append(getElementName(element));
	}

	private static void getPath(Attribute attr, StringBuffer sb) {
		final Element parent = attr.getParent();
		if (parent != null) {
			getPath(parent, sb);
			sb.append("/");
		}
		sb.append("@").append(getAttributeName(attr));
	}

	private static void getPath(Text text, StringBuffer sb) {
		final Element parent = text.getParent();
		if (parent != null) {
			getPath(parent, sb);
			sb.append("/");
		}
		sb.append("text()");
	}

	/**
	 * CDATA gets the same "text()" step as plain text, so rules cannot tell the two apart.
	 */
	private static void getPath(CDATA text, StringBuffer sb) {
		final Element parent = text.getParent();
		if (parent != null) {
			getPath(parent, sb);
			sb.append("/");
		}
		sb.append("text()");
	}

	/**
	 * The prefixed name is used only when both the namespace URI and the prefix are non-blank;
	 * otherwise the local name is used.
	 */
	private static String getElementName(Element element) {
		final String uri = element.getNamespaceURI();
		if (StringUtils.isBlank(uri)) {
			return element.getName();
		}
		final String prefix = element.getNamespacePrefix();
		if (StringUtils.isBlank(prefix)) {
			return element.getName();
		}
		return element.getQualifiedName();
	}

	private static String getAttributeName(Attribute attr) {
		final String uri = attr.getNamespaceURI();
		final String prefix = attr.getNamespacePrefix();
		if (StringUtils.isBlank(uri) || StringUtils.isBlank(prefix)) {
			return attr.getName();
		}
		return attr.getQualifiedName();
	}
}
