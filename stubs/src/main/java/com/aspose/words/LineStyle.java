// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import java.util.Arrays;
import java.util.List;

public final class LineStyle {
	public static final int NONE = 0;
	public static final int SINGLE = 1;
	/** WordprocessingML names of the border line styles, by value. */
	static final List<String> NAMES = Arrays.asList("nil", "single", "thick", "double", null, "hairline", "dotted",
			"dashed", "dotDash", "dotDotDash", "triple");

	private LineStyle() {
	}
}
