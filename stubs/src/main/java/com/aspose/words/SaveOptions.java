// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

public abstract class SaveOptions {
	final int saveFormat;

	SaveOptions(int saveFormat) {
		this.saveFormat = saveFormat;
	}
}
