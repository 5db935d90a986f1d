// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import java.util.Arrays;
import java.util.List;

public final class Underline {
	public static final int NONE = 0;
	public static final int SINGLE = 1;
	/** WordprocessingML names of the underline types, by value. */
	static final List<String> NAMES = Arrays.asList("none", "single", "words", "double", "dotted", null, "thick",
			"dash", null, "dotDash", "dotDotDash", "wave");

	private Underline() {
	}
}
