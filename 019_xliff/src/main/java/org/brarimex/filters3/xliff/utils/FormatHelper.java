package org.brarimex.filters3.xliff.utils;

/**
 * Keeps line breaks inside placeable text: encodeString writes CR, LF and backslash as the escapes
 * \r, \n and \\, and decodeString turns them back.
 */
public class FormatHelper {

	/**
	 * Null gives "". Example: a, LF, backslash, b (four characters) becomes a\n\\b (six).
	 * Backslash is escaped as well, so decoding cannot mistake literal text for an escape.
	 */
	public static String encodeString(String s) {
		if (s == null) {
			return "";
		}

		StringBuilder result = new StringBuilder();
		for (int i = 0, max = s.length(); i < max; i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '\n':
				result.append("\\n");
				break;
			case '\r':
				result.append("\\r");
				break;
			case '\\':
				result.append("\\\\");
				break;
			default:
				result.append(ch);
			}
		}
		return result.toString();
	}

	/**
	 * Unknown escapes and a trailing backslash are kept as they are.
	 */
	public static String decodeString(String s) {
		if (s == null) {
			return "";
		}

		StringBuilder result = new StringBuilder();
		for (int i = 0, max = s.length(); i < max; i++) {
			char ch = s.charAt(i);
			// The bound keeps a final backslash from reading past the end; that backslash is
			// appended as is.
			if (ch == '\\' && i < max - 1) {
				char next = s.charAt(i + 1);
				if (next == 'n') {
					result.append('\n');
					i++;
					continue;
				} else if (next == 'r') {
					result.append('\r');
					i++;
					continue;
				} else if (next == '\\') {
					result.append('\\');
					i++;
					continue;
				}
			}
			result.append(ch);
		}
		return result.toString();
	}
}
