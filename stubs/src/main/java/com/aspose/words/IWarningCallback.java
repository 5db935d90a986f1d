// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

public interface IWarningCallback {
	void warning(WarningInfo info);
}
