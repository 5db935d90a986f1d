// Stand-in for the Aspose library, which hands reading/writing on to Apache POI: WordprocessingML helpers.
package com.aspose.words;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;

final class PoiXml {
	static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
	static final String XML_NS = "http://www.w3.org/XML/1998/namespace";
	/** Schema order of the children of w:rPr; Word rejects them out of order. */
	static final List<String> RPR_ORDER = Arrays.asList("rStyle", "rFonts", "b", "bCs", "i", "iCs", "caps",
			"smallCaps", "strike", "dstrike", "outline", "shadow", "emboss", "imprint", "noProof", "snapToGrid",
			"vanish", "webHidden", "color", "spacing", "w", "kern", "position", "sz", "szCs", "highlight", "u",
			"effect", "bdr", "shd", "fitText", "vertAlign", "rtl", "cs", "em", "lang", "eastAsianLayout",
			"specVanish", "oMath", "ins", "del", "moveFrom", "moveTo", "rPrChange");
	static final List<String> PPR_ORDER = Arrays.asList("pStyle", "keepNext", "keepLines", "pageBreakBefore",
			"framePr", "widowControl", "numPr", "suppressLineNumbers", "pBdr", "shd", "tabs", "suppressAutoHyphens",
			"kinsoku", "wordWrap", "overflowPunct", "topLinePunct", "autoSpaceDE", "autoSpaceDN", "bidi",
			"adjustRightInd", "snapToGrid", "spacing", "ind", "contextualSpacing", "mirrorIndents",
			"suppressOverlap", "jc", "textDirection", "textAlignment", "textboxTightWrap", "outlineLvl", "divId",
			"cnfStyle", "rPr", "sectPr", "pPrChange");
	static final List<String> TCPR_ORDER = Arrays.asList("cnfStyle", "tcW", "gridSpan", "hMerge", "vMerge",
			"tcBorders", "shd", "noWrap", "tcMar", "textDirection", "tcFitText", "vAlign", "hideMark");
	static final List<String> TBLPR_ORDER = Arrays.asList("tblStyle", "tblpPr", "tblOverlap", "bidiVisual",
			"tblStyleRowBandSize", "tblStyleColBandSize", "tblW", "jc", "tblCellSpacing", "tblInd", "tblBorders",
			"shd", "tblLayout", "tblCellMar", "tblLook");

	private PoiXml() {
	}

	static QName w(String local) {
		return new QName(W, local);
	}

	static String local(XmlObject o) {
		XmlCursor c = o.newCursor();
		try {
			return c.getName() == null ? "" : c.getName().getLocalPart();
		} finally {
			c.close();
		}
	}

	static List<XmlObject> children(XmlObject parent) {
		List<XmlObject> list = new ArrayList<>();
		if (parent == null)
			return list;
		XmlCursor c = parent.newCursor();
		try {
			if (c.toFirstChild()) {
				do {
					list.add(c.getObject());
				} while (c.toNextSibling());
			}
		} finally {
			c.close();
		}
		return list;
	}

	/** First child w:local of parent, or null. */
	static XmlObject child(XmlObject parent, String local) {
		return child(parent, W, local);
	}

	static XmlObject child(XmlObject parent, String ns, String local) {
		if (parent == null)
			return null;
		XmlCursor c = parent.newCursor();
		try {
			return c.toFirstChild() ? find(c, new QName(ns, local)) : null;
		} finally {
			c.close();
		}
	}

	private static XmlObject find(XmlCursor c, QName name) {
		do {
			if (name.equals(c.getName()))
				return c.getObject();
		} while (c.toNextSibling());
		return null;
	}

	/** First descendant with the given name, or null. */
	static XmlObject descendant(XmlObject parent, String ns, String local) {
		if (parent == null)
			return null;
		QName name = new QName(ns, local);
		XmlCursor c = parent.newCursor();
		try {
			while (c.toNextToken() != XmlCursor.TokenType.ENDDOC) {
				if (c.isEnd() && c.isAtSamePositionAs(end(parent)))
					break;
				if (c.isStart() && name.equals(c.getName()))
					return c.getObject();
			}
			return null;
		} finally {
			c.close();
		}
	}

	/** All descendants with the given name, in document order. */
	static List<XmlObject> descendants(XmlObject parent, String ns, String local) {
		List<XmlObject> found = new ArrayList<>();
		QName name = new QName(ns, local);
		XmlCursor c = parent.newCursor();
		XmlCursor end = end(parent);
		try {
			while (c.toNextToken() != XmlCursor.TokenType.ENDDOC && !c.isAtSamePositionAs(end))
				if (c.isStart() && name.equals(c.getName()))
					found.add(c.getObject());
		} finally {
			c.close();
			end.close();
		}
		return found;
	}

	private static XmlCursor end(XmlObject o) {
		XmlCursor c = o.newCursor();
		c.toEndToken();
		return c;
	}

	static void remove(XmlObject o) {
		XmlCursor c = o.newCursor();
		c.removeXml();
		c.close();
	}

	static void removeChildren(XmlObject parent, String... keep) {
		if (keep.length == 0) {
			XmlCursor c = parent.newCursor();
			c.removeXmlContents();
			c.close();
			return;
		}
		List<String> k = Arrays.asList(keep);
		for (XmlObject o : children(parent))
			if (!k.contains(local(o)))
				remove(o);
	}

	/** Child w:local of parent, created in schema order when missing. */
	static XmlObject ensure(XmlObject parent, String local, List<String> order) {
		XmlObject o = child(parent, local);
		return o != null ? o : add(parent, local, order);
	}

	static XmlObject add(XmlObject parent, String local, List<String> order) {
		int idx = order == null ? -1 : order.indexOf(local);
		XmlCursor c = parent.newCursor();
		try {
			boolean placed = false;
			if (idx >= 0 && c.toFirstChild()) {
				do {
					if (order.indexOf(local(c.getObject())) > idx) {
						placed = true;
						break;
					}
				} while (c.toNextSibling());
				if (!placed)
					c.toParent();
			}
			if (!placed)
				c.toEndToken();
			c.beginElement(w(local));
			c.toParent();
			return c.getObject();
		} finally {
			c.close();
		}
	}

	/** Child w:local of parent, created as its first child when missing (w:rPr, w:pPr, w:tcPr...). */
	static XmlObject ensureFirst(XmlObject parent, String local) {
		XmlObject o = child(parent, local);
		if (o != null)
			return o;
		XmlCursor c = parent.newCursor();
		try {
			if (!c.toFirstChild())
				c.toEndToken();
			c.beginElement(w(local));
			c.toParent();
			return c.getObject();
		} finally {
			c.close();
		}
	}

	static void set(XmlObject parent, String local, List<String> order, String val) {
		XmlObject o = child(parent, local);
		if (val == null) {
			if (o != null)
				remove(o);
			return;
		}
		if (o == null)
			o = add(parent, local, order);
		setAttr(o, "val", val);
	}

	static String val(XmlObject parent, String local) {
		XmlObject o = child(parent, local);
		return o == null ? null : attr(o, "val");
	}

	static String attr(XmlObject o, String local) {
		return attr(o, W, local);
	}

	static String attr(XmlObject o, String ns, String local) {
		if (o == null)
			return null;
		XmlCursor c = o.newCursor();
		try {
			return c.getAttributeText(new QName(ns, local));
		} finally {
			c.close();
		}
	}

	static void setAttr(XmlObject o, String local, String value) {
		setAttr(o, W, local, value);
	}

	static void setAttr(XmlObject o, String ns, String local, String value) {
		XmlCursor c = o.newCursor();
		try {
			QName q = new QName(ns, local);
			if (value == null)
				c.removeAttribute(q);
			else if (!c.setAttributeText(q, value)) {
				c.toNextToken();
				c.insertAttributeWithValue(q, value);
			}
		} finally {
			c.close();
		}
	}

	/** On/off property: present and not switched off. Null when absent. */
	static Boolean onOff(XmlObject parent, String local) {
		XmlObject o = child(parent, local);
		if (o == null)
			return null;
		String v = attr(o, "val");
		return v == null || !(v.equals("0") || v.equals("false") || v.equals("off"));
	}

	static void onOff(XmlObject parent, String local, List<String> order, boolean on) {
		XmlObject o = ensure(parent, local, order);
		setAttr(o, "val", on ? null : "0");
	}

	/** Copies element src to the end of parent; returns the copy. */
	static XmlObject append(XmlObject parent, XmlObject src) {
		XmlCursor d = parent.newCursor();
		XmlCursor s = src.newCursor();
		try {
			d.toEndToken();
			s.copyXml(d);
		} finally {
			d.close();
			s.close();
		}
		return last(parent);
	}

	static XmlObject last(XmlObject parent) {
		XmlCursor c = parent.newCursor();
		try {
			return c.toLastChild() ? c.getObject() : null;
		} finally {
			c.close();
		}
	}

	/** Detached copy of element o, its name kept. */
	static XmlObject detach(XmlObject o) {
		XmlObject holder = XmlObject.Factory.newInstance();
		XmlCursor d = holder.newCursor();
		XmlCursor s = o.newCursor();
		try {
			d.toEndToken();
			s.copyXml(d);
			d.toStartDoc();
			d.toFirstChild();
			return d.getObject();
		} finally {
			d.close();
			s.close();
		}
	}

	/** Puts a copy of src where target stands. */
	static void replace(XmlObject target, XmlObject src) {
		XmlCursor d = target.newCursor();
		XmlCursor s = src.newCursor();
		try {
			s.copyXml(d);
			d.removeXml();
		} finally {
			d.close();
			s.close();
		}
	}

	/** Both absent or of the same markup. */
	static boolean same(XmlObject a, XmlObject b) {
		if (a == null || b == null)
			return a == null && b == null || children(a == null ? b : a).isEmpty();
		return a.xmlText().equals(b.xmlText());
	}

	/** Appends an empty w:local element to parent; returns it. */
	static XmlObject appendNew(XmlObject parent, String ns, String local) {
		XmlCursor d = parent.newCursor();
		try {
			d.toEndToken();
			d.beginElement(new QName(ns, local));
		} finally {
			d.close();
		}
		return last(parent);
	}

	static void text(XmlObject o, String text) {
		XmlCursor c = o.newCursor();
		try {
			c.setTextValue(text);
		} finally {
			c.close();
		}
	}

	static String text(XmlObject o) {
		XmlCursor c = o.newCursor();
		try {
			return c.getTextValue();
		} finally {
			c.close();
		}
	}

	/** Detached copy of element o holding only the children named in keep. */
	static XmlObject template(XmlObject o, String... keep) {
		XmlObject copy = detach(o);
		removeChildren(copy, keep);
		return copy;
	}

	static XmlObject parse(String xml) {
		try {
			return XmlObject.Factory.parse(xml);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A detached, empty w:name element. */
	static XmlObject element(String local) {
		XmlObject holder = XmlObject.Factory.newInstance();
		XmlCursor c = holder.newCursor();
		try {
			c.toNextToken();
			c.beginElement(w(local));
			c.toParent();
			return c.getObject();
		} finally {
			c.close();
		}
	}
}
