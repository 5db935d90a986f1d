/*
 * Serializes a PseudoDom as a txml string: an optional XML declaration, then a txml root carrying
 * the header attributes with fixed version and segtype, then each element's own txml output. The
 * one-argument entry first rewrites tag types in the dom, then always writes a declaration. The
 * finished string passes through TopLevelSubConverter before it is returned.
 */
package org.brarimex.filters3.pseudodom;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.brarimex.filters3.txmlutils.TopLevelSubConverter;

public class PseudoDomTxmlWriter {

	public static String writeTxml(PseudoDom output) {
		convertTmxTagsToUT(output);
		return writeTxml(output, true);
	}

	public static String writeTxml(PseudoDom output, boolean withXmlDecl) {
		XmlWriter writer = new XmlWriter();
		if (withXmlDecl) {
			writer.xmlDeclaration(null);
		}

		HeaderAttributes header = output.getHeaderAttribute();
		// Block ids are reset before any element writes, because every element's toTxml receives
		// this same header object.
		header.resetBlockId();

		Properties headerAttributes = header.getAttributes();
		headerAttributes.setProperty("version", "1.0");
		headerAttributes.setProperty("segtype", "paragraph");
		writer.startElement("txml", headerAttributes);

		for (Iterator<DocumentElement> it = output.iterator(); it.hasNext();) {
			DocumentElement element = it.next();
			element.toTxml(header, writer);
		}
		writer.endElement();

		String txml = writer.getXml();
		return new TopLevelSubConverter().convertString(txml);
	}

	/**
	 * Changes the dom in place: every start and end tag inside a non-skeleton element gets tag
	 * type 5, which the XLIFF writer maps to X.
	 */
	public static void convertTmxTagsToUT(PseudoDom output) {
		List<DocumentElement> dom = output.getDom();
		int max = dom.size();
		for (int i = 0; i < max; i++) {
			DocumentElement el = dom.get(i);
			// element type 1 is skeleton
			if (el.elementType() != 1) {
				// Any element type other than 1 is assumed to be Segmentable; another
				// implementation would raise ClassCastException here.
				Segmentable seg = (Segmentable)el;
				List<Object> content = seg.getContent();
				int maxj = content.size();
				for (int j = 0; j < maxj; j++) {
					Object obj = content.get(j);
					if (obj instanceof TagGenerator.StartTag) {
						 ((TagGenerator.StartTag)obj).tmxTagType = 5; 
					}
					else
					if (obj instanceof TagGenerator.EndTag) {
						 ((TagGenerator.EndTag)obj).tmxTagType = 5; 
						
					}
				}
			}
		}
	}
}
