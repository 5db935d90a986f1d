/*
 * Deprecated txml serializer that writes an optional declaration, a txml root with the header
 * attributes plus version and segtype, and each element's txml. Unlike PseudoDomTxmlWriter, it
 * returns the raw string with no tag-type rewrite and no sub conversion.
 */
package org.brarimex.filters3.pseudodom;

import java.util.Iterator;

@Deprecated
public class PseudoDomWriter {

	@Deprecated
	public static String writeXML(PseudoDom output) {
		return writeXML(output, true);
	}

	@Deprecated
	public static String writeXML(PseudoDom output, boolean withXmlDecl) {
		XmlWriter writer = new XmlWriter();
		if (withXmlDecl) {
			writer.xmlDeclaration(null);
		}

		HeaderAttributes header = output.getHeaderAttribute();
		header.resetBlockId();
		header.getAttributes().put("version", "1.0");
		header.getAttributes().put("segtype", "paragraph");
		writer.startElement("txml", header.getAttributes());

		for (Iterator<DocumentElement> it = output.iterator(); it.hasNext();) {
			DocumentElement element = it.next();
			element.toTxml(header, writer);
		}
		writer.endElement();

		String txml = writer.getXml();
		return txml;
	}
}
