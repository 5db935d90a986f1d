// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

public class RtfSaveOptions extends SaveOptions {
	public RtfSaveOptions() {
		super(SaveFormat.RTF);
	}

	/** Pictures are not written to RTF by the stand-in, for old readers or new. */
	public void setExportImagesForOldReaders(boolean value) {
	}
}
