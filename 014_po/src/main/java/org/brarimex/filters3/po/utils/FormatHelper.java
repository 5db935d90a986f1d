package org.brarimex.filters3.po.utils;

import java.util.ArrayList;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class FormatHelper {
	public final static String[] s_formats = { "c-format", "objc-format",
			"sh-format", "python-format", "python-brace-format",
			"lisp-format", "elisp-format", "librep-format", "scheme-format",
			"smalltalk-format", "java-format", "csharp-format", "awk-format",
			"object-pascal-format", "ycp-format", "tcl-format", "perl-format",
			"perl-brace-format", "php-format", "gcc-internal-format",
			"gfc-internal-format", "qt-format", "qt-plural-format",
			"kde-format", "boost-format", "lua-format", "javascript-format" };

	/**
	 * Returns the trimmed line only when it exactly matches an entry of s_formats, otherwise null;
	 * a null line throws on trim.
	 */
	static public String parseFormat(String line) {
		line = line.trim();
		if (ArrayUtils.contains(s_formats, line)) {
			return line;
		}

		return null;
	}

	static public String convertSourceMessage(String text, String format,
			boolean emptyStrategy) {
		String result = null;

		// Blank text (null, empty or whitespace only) yields null, unlike the decoders, which
		// return "" for null.
		if (StringUtils.isBlank(text)) {
			return result;
		}

		// Both branches pick the decoder only from emptyStrategy, so the format value does not
		// change the result.
		if (StringUtils.isBlank(format)) { // no format on message
			if (emptyStrategy) {
				result = decodePoString(text);
			} else {
				result = decodePoQuotes(text);
			}
		} else {
			if (emptyStrategy) {
				result = decodePoString(text);
			} else {
				result = decodePoQuotes(text);
			}
		}

		return result;
	}

	static public String convertTargetMessage(String text, String format,
			boolean emptyStrategy) {
		String result = null;

		if (StringUtils.isBlank(text)) {
			return result;
		}

		if (StringUtils.isBlank(format)) { // no format on message
			if (emptyStrategy) {
				result = decodePoString(text);
			} else {
				result = decodePoQuotes(text);
			}
		} else {
			if (emptyStrategy) {
				result = decodePoString(text);
			} else {
				result = decodePoQuotes(text);
			}
		}

		return result;
	}

	/**
	 * Returns text unchanged for any format.
	 */
	static public String decodeFormatString(String text, String format) {
		return text;
	}

	/**
	 * Encode string (encodePoString), storing escape sequences
	 * 
	 * @param s
	 *            - decoded string
	 * @return - encoded string, with stored escape sequences
	 */
	static public String encodePoString(String s) {
		if (s == null) {
			return "";
		}

		StringBuffer result = new StringBuffer();
		int max = s.length();
		for (int i = 0; i < max; i++) {
			char ch = s.charAt(i);
			switch (ch) {
			// Backslash is checked before other characters are appended, so a decode of this
			// output sees each escape exactly once; e.g. tab becomes the two chars \t.
			case '"':
				result.append("\\\"");
				continue;
			case '\t':
				result.append("\\t");
				continue;
			case '\r':
				result.append("\\r");
				continue;
			case '\n':
				result.append("\\n");
				continue;
			case '\\':
				// A backslash followed by '/' is kept single, so "\/" stays "\/" rather than
				// becoming "\\/"; every other backslash is doubled.
				if (i + 1 < max && s.charAt(i + 1) == '/') {
					result.append("\\");
				} else {
					result.append("\\\\");
				}
				continue;
			default:
				result.append(ch);
			}
		}

		return result.toString();
	}

	/**
	 * Decode string (decodePoString), storing escape sequences
	 * 
	 * @param s
	 *            - encoded string, with stored escape sequences
	 * @return - decoded string
	 */
	static public String decodePoString(String s) {
		if (s == null)
			return "";

		StringBuffer result = new StringBuffer();
		int max = s.length();
		for (int i = 0; i < max; i++) {
			char ch = s.charAt(i);
			// A trailing backslash (last char) has no partner and is copied as is by the append
			// below.
			if (ch == '\\' && i < max - 1) {
				char nextChar = s.charAt(++i);
				switch (nextChar) {
				case 't':
					result.append('\t');
					continue;
				case 'n':
					result.append('\n');
					continue;
				case 'r':
					result.append('\r');
					continue;
				case '"':
					result.append('\"');
					continue;
				case '\\':
					result.append('\\');
					continue;
				// Unknown escapes keep both chars, so "\x" stays "\x" and round-trips unchanged.
				default:
					result.append(ch).append(nextChar);
					continue;
				}
			}
			result.append(ch);
		}

		return result.toString();
	}

	/**
	 * Encode quotes, storing \n \r and \\ sequences
	 * 
	 * @param s
	 *            - decoded string
	 * @return - encoded string, with stored \n \r and \\ sequences
	 */
	static public String encodePoQuotes(String s) {
		if (s == null) {
			return "";
		}

		StringBuffer result = new StringBuffer();
		int max = s.length();
		for (int i = 0; i < max; i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '"':
				result.append("\\\"");
				continue;
			case '\t':
				result.append("\\t");
				continue;
			case '\\':
				result.append("\\\\");
				continue;
			default:
				result.append(ch);
			}
		}

		return result.toString();
	}

	/**
	 * Decode quotes and tabs (decodePoQuotes), storing other escape sequences
	 * 
	 * @param s
	 *            - encoded string, with stored escape sequences
	 * @return - decoded string
	 */
	static public String decodePoQuotes(String s) {
		if (s == null)
			return "";

		StringBuffer result = new StringBuffer();
		int max = s.length();
		for (int i = 0; i < max; i++) {
			char ch = s.charAt(i);
			// Only \t, \" and \\ are decoded here, undoing what encodePoQuotes writes; \n and \r
			// stay as two-char sequences. A run of backslashes followed by n or r is kept as
			// written, so that the newline handling can still tell its pairs apart.
			if (ch == '\\' && i < max - 1) {
				char nextChar = s.charAt(++i);
				switch (nextChar) {
				case 't':
					result.append('\t');
					continue;
				case '"':
					result.append('\"');
					continue;
				case '\\':
					int end = i + 1;
					while (end < max && s.charAt(end) == '\\') {
						end++;
					}
					if (end < max && "nNrR".indexOf(s.charAt(end)) >= 0) {
						result.append(s, i - 1, end);
						i = end - 1;
					} else {
						result.append('\\');
					}
					continue;
				default:
					result.append(ch).append(nextChar);
					continue;
				}
			}
			result.append(ch);
		}

		return result.toString();
	}

	/**
	 * Prepare strings with escaped character only with new lines
	 * 
	 * @param s
	 *            - encoded string, with stored escape sequences for PO files
	 * @return - array of prepared strings
	 */
	static public ArrayList<String> extractNewLineOnly(String s) {
		ArrayList<String> result = new ArrayList<String>();
		if (s == null)
			return result;

		StringBuffer escapedChar = new StringBuffer();
		StringBuffer newLine = new StringBuffer();
		int max = s.length();
		for (int i = 0; i < max; i++) {
			char ch = s.charAt(i);
			// Consumes the escape pair; plain characters and unknown escapes contribute nothing to
			// either list entry.
			if (ch == '\\' && i < max - 1) {
				char nextChar = s.charAt(++i);
				switch (nextChar) {
				case 'n':
				case 'r':
				case '"':
					newLine.append(ch).append(nextChar);
					continue;
				case '\\':
					escapedChar.append(nextChar);
					continue;
				default:
					continue;
				}
			}
		}

		// Always returns exactly two entries, backslash pairs first (decoded, one backslash each),
		// then \n, \r and \" pairs; both are empty for null-free input without escapes, and the
		// list is empty for null.
		result.add(escapedChar.toString());
		result.add(newLine.toString());

		return result;
	}
}
