// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import org.apache.xmlbeans.XmlObject;

/** List membership of a paragraph (w:numPr, from the paragraph or its style). */
public class ListFormat {
	private final Paragraph paragraph;

	ListFormat(Paragraph paragraph) {
		this.paragraph = paragraph;
	}

	private XmlObject numPr() {
		XmlObject numPr = PoiXml.child(paragraph.pPr(false), "numPr");
		if (numPr == null && paragraph.document != null) {
			for (XmlObject pPr : paragraph.document.styleProps(PoiXml.val(paragraph.pPr(false), "pStyle"), "pPr")) {
				numPr = PoiXml.child(pPr, "numPr");
				if (numPr != null)
					break;
			}
		}
		return numPr;
	}

	int numId() {
		String v = PoiXml.val(numPr(), "numId");
		return v == null ? 0 : Integer.parseInt(v);
	}

	public int getListLevelNumber() {
		String v = PoiXml.val(numPr(), "ilvl");
		return v == null ? 0 : Integer.parseInt(v);
	}

	public List getList() {
		int id = numId();
		// New List each call, unlike Aspose's shared instance; compare getListId.
		return id > 0 ? new List(id) : null;
	}
}
