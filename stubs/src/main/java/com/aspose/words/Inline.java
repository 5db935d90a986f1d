// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import java.util.List;

import org.apache.xmlbeans.XmlObject;

/** A node written as a w:r of its own: its xml is the run with w:rPr (and its special element). */
public abstract class Inline extends Node implements RunProps {
	Inline(Document document) {
		super(document);
	}

	@Override
	public XmlObject rPr(boolean create) {
		if (xml == null) {
			if (!create)
				return null;
			xml = PoiXml.element("r");
		}
		return create ? PoiXml.ensureFirst(xml, "rPr") : PoiXml.child(xml, "rPr");
	}

	@Override
	public List<XmlObject> inherited() {
		return Document.inheritedRunProps(document, rPr(false), getParentParagraph());
	}

	public Font getFont() {
		return new Font(this);
	}

	public Paragraph getParentParagraph() {
		for (Node n = parent; n != null; n = n.parent)
			if (n instanceof Paragraph)
				return (Paragraph) n;
		return null;
	}
}
