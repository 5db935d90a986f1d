// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import java.util.List;

import org.apache.xmlbeans.XmlObject;

public class Run extends Inline {
	String text = "";

	public Run(Document doc) {
		super(doc);
	}

	public Run(Document doc, String text) {
		super(doc);
		setText(text);
	}

	@Override
	public int getNodeType() {
		return NodeType.RUN;
	}

	@Override
	public String getText() {
		return text;
	}

	public void setText(String value) {
		text = value == null ? "" : value;
	}

	@Override
	public boolean accept(DocumentVisitor visitor) throws Exception {
		return visitor.visitRun(this) != VisitorAction.STOP;
	}

	private List<XmlObject> attrs() {
		List<XmlObject> l = PoiXml.children(rPr(false));
		l.removeIf(o -> RevisionMark.of(o) != null || "rPrChange".equals(PoiXml.local(o)));
		return l;
	}

	/** Number of formatting properties set directly on the run. */
	public int getDirectRunAttrsCount() {
		return attrs().size();
	}

	/** The index-th property set directly on the run. */
	public Object getDirectRunAttr(int index) {
		return PoiXml.detach(attrs().get(index));
	}

	/** Sets a property taken from getDirectRunAttr of this or another run. */
	public void setRunAttr(int key, Object value) {
		XmlObject attr = (XmlObject) value;
		XmlObject rPr = rPr(true);
		XmlObject old = PoiXml.child(rPr, PoiXml.local(attr));
		if (old != null)
			PoiXml.remove(old);
		XmlObject added = PoiXml.add(rPr, PoiXml.local(attr), PoiXml.RPR_ORDER);
		PoiXml.replace(added, attr);
	}
}
