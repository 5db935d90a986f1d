// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import org.apache.xmlbeans.XmlObject;

/** Page settings of a section's w:sectPr. */
public class PageSetup {
	private final Section section;

	PageSetup(Section section) {
		this.section = section;
	}

	/** 1 portrait, 2 landscape; the page width and height swap to match. */
	public void setOrientation(int value) {
		if (section.xml == null)
			section.xml = PoiXml.element("sectPr");
		XmlObject pgSz = PoiXml.child(section.xml, "pgSz");
		if (pgSz == null) {
			pgSz = PoiXml.ensureFirst(section.xml, "pgSz");
			PoiXml.setAttr(pgSz, "w", "11906");
			PoiXml.setAttr(pgSz, "h", "16838");
		}
		int w = Integer.parseInt(PoiXml.attr(pgSz, "w"));
		int h = Integer.parseInt(PoiXml.attr(pgSz, "h"));
		boolean landscape = value == 2;
		if ((w > h) != landscape) {
			PoiXml.setAttr(pgSz, "w", String.valueOf(h));
			PoiXml.setAttr(pgSz, "h", String.valueOf(w));
		}
		PoiXml.setAttr(pgSz, "orient", landscape ? "landscape" : null);
	}
}
