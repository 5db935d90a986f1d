// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import java.io.InputStream;

/** No licence exists for the stand-in: setting one always fails. */
public class License {
	public License() {
	}

	public void setLicense(InputStream stream) throws Exception {
		throw new Exception("No licence: the Aspose.Words stand-in accepts no licence.");
	}
}
