// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import org.apache.xmlbeans.XmlObject;

/** The four sides of a cell's w:tcBorders. */
public class BorderCollection {
	private static final String[] SIDES = { "top", "left", "bottom", "right" };
	private final CellFormat format;

	BorderCollection(CellFormat format) {
		this.format = format;
	}

	public void setLineStyle(int lineStyle) {
		XmlObject borders = PoiXml.ensure(format.rPr(true), "tcBorders", PoiXml.TCPR_ORDER);
		for (String side : SIDES) {
			RunProps holder = new RunProps() {
				@Override
				public XmlObject rPr(boolean create) {
					return borders;
				}

				@Override
				public java.util.List<XmlObject> inherited() {
					return java.util.Collections.emptyList();
				}
			};
			new Border(holder, side, java.util.Arrays.asList(SIDES)).setLineStyle(lineStyle);
		}
	}
}
