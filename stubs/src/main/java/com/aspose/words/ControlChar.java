// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

public final class ControlChar {
	public static final String CELL = "\u0007";
	public static final String TAB = "\t";
	public static final String LINE_FEED = "\n";
	public static final String LINE_BREAK = "\u000b";
	public static final String PAGE_BREAK = "\f";
	public static final String SECTION_BREAK = "\f";
	public static final String PARAGRAPH_BREAK = "\r";
	public static final String COLUMN_BREAK = "\u000e";
	public static final String NON_BREAKING_SPACE = "\u00a0";

	private ControlChar() {
	}
}
