// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

public final class FootnoteType {
	public static final int FOOTNOTE = 0;
	public static final int ENDNOTE = 1;

	private FootnoteType() {
	}
}
