// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

public class LoadOptions {
	public LoadOptions() {
	}

	/** Equations are read as the file holds them (m:oMath); no shapes are turned into equations. */
	public void setConvertShapeToOfficeMath(boolean value) {
	}
}
