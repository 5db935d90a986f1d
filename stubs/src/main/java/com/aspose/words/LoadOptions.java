// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

public class LoadOptions {
	private boolean convertShapeToOfficeMath;

	public LoadOptions() {
	}

	/** Kept for the caller; equations are read as the file holds them (m:oMath). */
	public void setConvertShapeToOfficeMath(boolean value) {
		convertShapeToOfficeMath = value;
	}

	public boolean getConvertShapeToOfficeMath() {
		return convertShapeToOfficeMath;
	}
}
