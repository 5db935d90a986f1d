// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

public class SdtListItem {
	final String displayText;
	final String value;

	public SdtListItem(String displayText, String value) {
		this.displayText = displayText;
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
