// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

/**
 * Only part of Aspose's node types exist here; editable range starts and ends, for one, have no
 * constant.
 */
public final class NodeType {
	public static final int ANY = 0;
	public static final int DOCUMENT = 1;
	public static final int SECTION = 2;
	public static final int BODY = 3;
	public static final int HEADER_FOOTER = 4;
	public static final int TABLE = 5;
	public static final int ROW = 6;
	public static final int CELL = 7;
	public static final int PARAGRAPH = 8;
	public static final int BOOKMARK_START = 9;
	public static final int BOOKMARK_END = 10;
	public static final int GROUP_SHAPE = 17;
	public static final int SHAPE = 18;
	public static final int COMMENT = 19;
	public static final int FOOTNOTE = 20;
	public static final int RUN = 21;
	public static final int FIELD_START = 22;
	public static final int FIELD_SEPARATOR = 23;
	public static final int FIELD_END = 24;
	public static final int FORM_FIELD = 25;
	public static final int SPECIAL_CHAR = 26;
	public static final int SMART_TAG = 27;
	public static final int STRUCTURED_DOCUMENT_TAG = 28;
	public static final int COMMENT_RANGE_START = 33;
	public static final int COMMENT_RANGE_END = 34;
	public static final int OFFICE_MATH = 35;
	public static final int SYSTEM = 37;

	private NodeType() {
	}
}
