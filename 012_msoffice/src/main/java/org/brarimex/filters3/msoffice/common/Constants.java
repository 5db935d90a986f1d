/*
 * Holds shared data-type names, bracket and sign strings, and text patterns for the Microsoft
 * Office filters.
 */
package org.brarimex.filters3.msoffice.common;

import java.util.regex.Pattern;

public class Constants {
	public static final String MS_WORD_DATATYPE = "ms-word";
	public static final String MS_EXCEL_DATATYPE = "ms-excel";
	public static final String MS_POWERPOINT_DATA_TYPE = "ms-powerpoint";
	public static final String MS_PPTX_DATA_TYPE = "pptx";
	public static final String MS_PPT_DATA_TYPE = "ppt";
	public static final String MS_VISIO_DATA_TYPE = "ms-visio";
	public static final String PDF_PREVIEW_EXTENSION = ".pdf";
	public static final String OPENING_BRACKET = "[";
	public static final String CLOSING_BRACKET = "]";
	public static final String LESS_THAN_SIGN = "<";
	public static final String GREATER_THAN_SIGN = ">";
	/**
	 * The character class contains a form feed, vertical tab, the Aspose Words paragraph break, a
	 * newline, the octal \016 character and the Aspose tab character.
	 */
	public static final String SPECIAL_CHARS_REGEX_STRING = "["
			+ "\f\013"
			+  com.aspose.words.ControlChar.PARAGRAPH_BREAK + "\f\n\016"
			+  com.aspose.words.ControlChar.TAB
			+ "]";
	public static final Pattern SPECIAL_CHARS_REGEX = Pattern.compile(SPECIAL_CHARS_REGEX_STRING);
	public static final String UNSUPPORTED_BOOKMARK = "_GoBack";
	/**
	 * Matches bookmark names such as _Toc123 or _toc.
	 */
	public static final String BOOKMARK_TO_REMOVE = "^_[t|T][o|O][c|C].*";
	/**
	 * This is the Unicode zero-width space, U+200B.
	 */
	public static final String ZERO_WIDTH_SPACE_CHARACTER = "\u200B";
}
