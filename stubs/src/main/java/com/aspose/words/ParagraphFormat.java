// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

/** Paragraph formatting of a paragraph's w:pPr. */
public class ParagraphFormat {
	private static final String[] JC = { "left", "center", "right", "both" };
	private final Paragraph paragraph;

	ParagraphFormat(Paragraph paragraph) {
		this.paragraph = paragraph;
	}

	public boolean getBidi() {
		Boolean b = PoiXml.onOff(paragraph.pPr(false), "bidi");
		return b != null && b;
	}

	public void setBidi(boolean value) {
		PoiXml.onOff(paragraph.pPr(true), "bidi", PoiXml.PPR_ORDER, value);
	}

	/** 0 left, 1 center, 2 right, 3 justify. */
	public void setAlignment(int value) {
		// Values above 3 become justify and negative ones left in this stub; Aspose also has
		// distributed and kashida alignments.
		PoiXml.set(paragraph.pPr(true), "jc", PoiXml.PPR_ORDER, JC[Math.max(0, Math.min(3, value))]);
	}
}
