// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

public final class RevisionType {
	public static final int INSERTION = 0;
	public static final int DELETION = 1;
	public static final int FORMAT_CHANGE = 2;
	public static final int STYLE_DEFINITION_CHANGE = 3;
	public static final int MOVING = 4;

	private RevisionType() {
	}
}
