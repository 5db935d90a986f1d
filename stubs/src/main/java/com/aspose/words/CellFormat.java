// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import java.util.Collections;
import java.util.List;

import org.apache.xmlbeans.XmlObject;

/** Formatting of a cell's w:tcPr. */
public class CellFormat implements RunProps {
	private static final String[] V_ALIGN = { "top", "center", "bottom" };
	private final Cell cell;

	CellFormat(Cell cell) {
		this.cell = cell;
	}

	@Override
	public XmlObject rPr(boolean create) {
		if (cell.xml == null) {
			if (!create)
				return null;
			cell.xml = PoiXml.element("tc");
		}
		return create ? PoiXml.ensureFirst(cell.xml, "tcPr") : PoiXml.child(cell.xml, "tcPr");
	}

	@Override
	public List<XmlObject> inherited() {
		return Collections.emptyList();
	}

	public Shading getShading() {
		return new Shading(this, PoiXml.TCPR_ORDER);
	}

	public BorderCollection getBorders() {
		return new BorderCollection(this);
	}

	/** 0 top, 1 center, 2 bottom. */
	public void setVerticalAlignment(int value) {
		// This stub only sets the alignment, while Aspose's CellFormat also reads it back through
		// getVerticalAlignment.
		PoiXml.set(rPr(true), "vAlign", PoiXml.TCPR_ORDER, V_ALIGN[Math.max(0, Math.min(2, value))]);
	}

	/** 0 none, 1 first of merged cells, 2 merged with the previous one. */
	public void setVerticalMerge(int value) {
		XmlObject tcPr = rPr(true);
		XmlObject v = PoiXml.child(tcPr, "vMerge");
		if (value == 0) {
			if (v != null)
				PoiXml.remove(v);
			return;
		}
		v = PoiXml.ensure(tcPr, "vMerge", PoiXml.TCPR_ORDER);
		PoiXml.setAttr(v, "val", value == 1 ? "restart" : null);
	}

	public void setPreferredWidth(PreferredWidth width) {
		XmlObject w = PoiXml.ensure(rPr(true), "tcW", PoiXml.TCPR_ORDER);
		PoiXml.setAttr(w, "type", width.type);
		PoiXml.setAttr(w, "w", width.value);
	}
}
