// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

public class WarningInfo {
	private final int warningType;
	private final String description;

	WarningInfo(int warningType, String description) {
		this.warningType = warningType;
		this.description = description;
	}

	public int getWarningType() {
		return warningType;
	}

	public String getDescription() {
		return description;
	}
}
