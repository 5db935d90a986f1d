// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import org.apache.xmlbeans.XmlObject;

/** The data binding (w:dataBinding) of a content control. */
public class XmlMapping {
	private final StructuredDocumentTag sdt;

	XmlMapping(StructuredDocumentTag sdt) {
		this.sdt = sdt;
	}

	public void delete() {
		XmlObject binding = PoiXml.child(sdt.sdtPr(false), "dataBinding");
		if (binding != null)
			PoiXml.remove(binding);
	}
}
