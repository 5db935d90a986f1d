// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;

/** A drawing: its xml is the whole w:r holding w:drawing, w:pict or w:object, written back as read. */
public abstract class ShapeBase extends CompositeNode<Node> {
	private static final String WP = "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing";
	private static final String V = "urn:schemas-microsoft-com:vml";

	ShapeBase(Document doc) {
		super(doc);
	}

	/**
	 * The w:txbxContent elements of a text box: one, or the same box twice (DrawingML and its VML
	 * fallback). Any other number (several boxes in one drawing) is not modelled: empty list.
	 */
	static java.util.List<XmlObject> textBoxes(XmlObject run) {
		java.util.List<XmlObject> boxes = PoiXml.descendants(run, PoiXml.W, "txbxContent");
		boolean alternatives = boxes.size() == 2
				&& PoiXml.descendant(run, "http://schemas.openxmlformats.org/markup-compatibility/2006", "Fallback") != null;
		return boxes.size() == 1 || alternatives ? boxes : new java.util.ArrayList<>();
	}

	/** 0 for VML (w:pict, w:object), 1 for DrawingML. */
	public byte getMarkupLanguage() {
		return (byte) (xml != null && PoiXml.descendant(xml, WP, "docPr") != null ? 1 : 0);
	}

	private XmlObject altHolder() {
		XmlObject docPr = PoiXml.descendant(xml, WP, "docPr");
		if (docPr != null)
			return docPr;
		for (String n : new String[] { "shape", "rect", "oval", "roundrect", "line", "group", "image" }) {
			XmlObject s = PoiXml.descendant(xml, V, n);
			if (s != null)
				return s;
		}
		return null;
	}

	public String getAlternativeText() {
		XmlObject h = altHolder();
		String v = h == null ? null : PoiXml.attr(h, "", isDocPr(h) ? "descr" : "alt");
		return v == null ? "" : v;
	}

	public void setAlternativeText(String value) {
		XmlObject h = altHolder();
		if (h != null)
			PoiXml.setAttr(h, "", isDocPr(h) ? "descr" : "alt", value);
	}

	private static boolean isDocPr(XmlObject o) {
		XmlCursor c = o.newCursor();
		try {
			return "docPr".equals(c.getName().getLocalPart());
		} finally {
			c.close();
		}
	}
}
