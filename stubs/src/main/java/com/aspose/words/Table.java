// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import org.apache.xmlbeans.XmlObject;

/** A w:tbl; its xml keeps w:tblPr and w:tblGrid. */
public class Table extends CompositeNode<Node> {
	public Table(Document doc) {
		super(doc);
	}

	@Override
	public int getNodeType() {
		return NodeType.TABLE;
	}

	@Override
	public boolean accept(DocumentVisitor visitor) throws Exception {
		return visit(visitor, visitor.visitTableStart(this), () -> visitor.visitTableEnd(this));
	}

	private XmlObject tblPr() {
		if (xml == null)
			xml = PoiXml.element("tbl");
		return PoiXml.ensureFirst(xml, "tblPr");
	}

	public void setAllowAutoFit(boolean value) {
		XmlObject layout = PoiXml.ensure(tblPr(), "tblLayout", PoiXml.TBLPR_ORDER);
		PoiXml.setAttr(layout, "type", value ? "autofit" : "fixed");
	}

	public void setBidi(boolean value) {
		PoiXml.onOff(tblPr(), "bidiVisual", PoiXml.TBLPR_ORDER, value);
	}
}
