// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

public final class VisitorAction {
	public static final int CONTINUE = 0;
	/**
	 * Unlike Aspose, which also has SKIP_THIS_NODE as 1, only CONTINUE and STOP are defined here.
	 */
	public static final int STOP = 2;

	private VisitorAction() {
	}
}
