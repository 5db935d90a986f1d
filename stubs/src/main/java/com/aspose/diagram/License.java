// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.diagram;

import java.io.InputStream;

/** No licence exists for the stand-in: setting one always fails. */
public class License {
	public License() {
	}

	public void setLicense(InputStream stream) throws Exception {
		// Aspose.Diagram accepts a valid licence stream here, but this stub throws for every
		// stream, including a valid one.
		throw new Exception("No licence: the Aspose.Diagram stand-in accepts no licence.");
	}
}
