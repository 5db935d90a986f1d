// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

public final class UnderlineType {
	public static final int NONE = Underline.NONE;
	public static final int SINGLE = Underline.SINGLE;

	private UnderlineType() {
	}
}
