// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

public class PdfSaveOptions extends SaveOptions {
	public PdfSaveOptions() {
		super(SaveFormat.PDF);
	}

	/** The stand-in's PDF uses the standard Helvetica font and embeds none. */
	public void setEmbedFullFonts(boolean value) {
	}
}
