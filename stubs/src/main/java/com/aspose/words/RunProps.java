// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import java.util.List;

import org.apache.xmlbeans.XmlObject;

/** Holder of a w:rPr whose formatting a Font shows. */
interface RunProps {
	/** The direct w:rPr, created when create is true and it is missing. */
	XmlObject rPr(boolean create);

	/** The w:rPr elements formatting is inherited from, nearest first (styles, document defaults). */
	List<XmlObject> inherited();
}
