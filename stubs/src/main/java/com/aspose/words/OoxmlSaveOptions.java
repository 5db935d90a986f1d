// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

public class OoxmlSaveOptions extends SaveOptions {
	public OoxmlSaveOptions() {
		super(SaveFormat.DOCX);
	}

	public OoxmlSaveOptions(int saveFormat) {
		super(saveFormat);
	}
}
