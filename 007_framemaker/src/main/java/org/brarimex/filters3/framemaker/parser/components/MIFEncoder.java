/*
 * Converts text between plain Java strings and the escaped text form used in MIF. Outgoing text
 * gets its backslashes, quotes, tabs and '>' escaped, and can then have selected characters turned
 * into "\xNN " hex escapes from a fixed table. For Japanese, Chinese or Korean targets, CJK
 * characters are also swapped for two-byte hex escapes looked up in tables read from classpath
 * resources. Incoming text goes the other way: decode swaps known hex escapes for characters and
 * then resolves backslash escapes, and decodeRomanCode turns one byte code into a character
 * through a FrameRoman table and Cp1252. All tables are static and filled once by the static
 * initializer, so instances carry no state of their own.
 */
package org.brarimex.filters3.framemaker.parser.components;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.framemaker.util.MIFConstants;
import org.brarimex.foundation.locale.Locale;

public class MIFEncoder implements MIFConstants {
	
	/**
	 * Keyed by a char's numeric value; each value is a "\xNN " escape that always ends with a
	 * space. encodeUsingChar reads it, and it is never consulted when decoding.
	 */
	private static final HashMap<Integer, String> codeMap = new HashMap<Integer, String>();
	/**
	 * Only chars whose Unicode block is in this set are looked up in the per-encoding tables; all
	 * other chars pass through the CJK step unchanged.
	 */
	private static final Set<Character.UnicodeBlock> CJKUnicodeBlocks = new HashSet<Character.UnicodeBlock>();
	/**
	 * The four tables below map an uppercase hex Unicode value with no "0x" prefix to the hex
	 * digits of the target-encoding bytes, for example key "4E00" to a four-digit value. They are
	 * filled by the load methods from text resources.
	 */
	private static final HashMap<String, String> gbkMap = new HashMap<String, String>();
	private static final HashMap<String, String> shiftJISMap = new HashMap<String, String>();
	private static final HashMap<String, String> big5Map = new HashMap<String, String>();
	private static final HashMap<String, String> koreanMap = new HashMap<String, String>();
	
	static {
		// The loaders run during class initialization, so each resource must be on the classpath
		// before the class is first used. A missing resource gives a null stream, and wrapping it
		// throws outside the loader's try block, which makes class initialization fail.
		loadBig5Map();
		loadShiftJISMap();
		loadKoreanMap();
		loadGBKMap();
		codeMap.put(8218, "\\xe2 ");
		codeMap.put(402, "\\xc4 ");
		codeMap.put(8222, "\\xe3 ");
		codeMap.put(8230, "\\xc9 ");
		codeMap.put(8224, "\\xa0 ");
		codeMap.put(8225, "\\xe0 ");

		codeMap.put(710, "\\xf6 ");
		codeMap.put(8240, "\\xe4 ");
		codeMap.put(352, "\\xb3 ");
		codeMap.put(8249, "\\xdc ");
		codeMap.put(338, "\\xce ");

		codeMap.put(8216, "\\xd4 ");
		codeMap.put(8217, "\\xd5 ");
		codeMap.put(8220, "\\xd2 ");
		codeMap.put(8221, "\\xd3 ");
		codeMap.put(8226, "\\xa5 ");
		codeMap.put(8211, "\\xd0 ");
		codeMap.put(8212, "\\xd1 ");

		codeMap.put(732, "\\xf7 ");
		codeMap.put(8482, "\\xaa ");
		codeMap.put(353, "\\xf0 ");
		codeMap.put(8250, "\\xdd ");
		codeMap.put(339, "\\xcf ");
		codeMap.put(376, "\\xd9 ");
		codeMap.put(161, "\\xc1 ");
		codeMap.put(162, "\\xa2 ");
		codeMap.put(163, "\\xa3 ");
		codeMap.put(164, "\\xdb ");
		codeMap.put(165, "\\xb4 ");
		codeMap.put(166, "\\xad ");
		codeMap.put(167, "\\xa4 ");
		codeMap.put(168, "\\xac ");
		codeMap.put(169, "\\xa9 ");
		codeMap.put(170, "\\xbb ");
		codeMap.put(171, "\\xc7 ");
		codeMap.put(172, "\\xc2 ");
		codeMap.put(173, "\\x2d ");
		codeMap.put(174, "\\xa8 ");
		codeMap.put(175, "\\xf8 ");
		codeMap.put(176, "\\xfb ");
		codeMap.put(177, "\\xb1 ");
		codeMap.put(178, "\\xb7 ");
		codeMap.put(179, "\\xb8 ");
		codeMap.put(180, "\\xab ");
		codeMap.put(181, "\\xb5 ");
		codeMap.put(182, "\\xa6 ");
		codeMap.put(183, "\\xe1 ");
		codeMap.put(184, "\\xfc ");
		codeMap.put(185, "\\xb6 ");
		codeMap.put(186, "\\xbc ");
		codeMap.put(187, "\\xc8 ");
		codeMap.put(188, "\\xb9 ");
		codeMap.put(189, "\\xba ");
		codeMap.put(190, "\\xbd ");
		codeMap.put(191, "\\xc0 ");
		codeMap.put(192, "\\xcb ");
		codeMap.put(193, "\\xe7 ");
		codeMap.put(194, "\\xe5 ");
		codeMap.put(195, "\\xcc ");
		codeMap.put(196, "\\x80 ");
		codeMap.put(197, "\\x81 ");
		codeMap.put(198, "\\xae ");
		codeMap.put(199, "\\x82 ");
		codeMap.put(200, "\\xe9 ");
		codeMap.put(201, "\\x83 ");
		codeMap.put(202, "\\xe6 ");
		codeMap.put(203, "\\xe8 ");
		codeMap.put(204, "\\xed ");
		codeMap.put(205, "\\xea ");
		codeMap.put(206, "\\xeb ");
		codeMap.put(207, "\\xec ");
		codeMap.put(208, "\\xc3 ");
		codeMap.put(209, "\\x84 ");
		codeMap.put(210, "\\xf1 ");
		codeMap.put(211, "\\xee ");
		codeMap.put(212, "\\xef ");
		codeMap.put(213, "\\xcd ");
		codeMap.put(214, "\\x85 ");
		codeMap.put(215, "\\xb0 ");
		codeMap.put(216, "\\xaf ");
		codeMap.put(217, "\\xf4 ");
		codeMap.put(218, "\\xf2 ");
		codeMap.put(219, "\\xf3 ");
		codeMap.put(220, "\\x86 ");
		codeMap.put(221, "\\xc5 ");
		codeMap.put(222, "\\xd7 ");
		codeMap.put(223, "\\xa7 ");
		codeMap.put(224, "\\x88 ");
		codeMap.put(225, "\\x87 ");
		codeMap.put(226, "\\x89 ");
		codeMap.put(227, "\\x8b ");
		codeMap.put(228, "\\x8a ");
		codeMap.put(229, "\\x8c ");
		codeMap.put(230, "\\xbe ");
		codeMap.put(231, "\\x8d ");
		codeMap.put(232, "\\x8f ");
		codeMap.put(233, "\\x8e ");
		codeMap.put(234, "\\x90 ");
		codeMap.put(235, "\\x91 ");
		codeMap.put(236, "\\x92 ");
		codeMap.put(237, "\\x93 ");
		codeMap.put(238, "\\x94 ");
		codeMap.put(239, "\\x95 ");
		codeMap.put(240, "\\xb2 ");
		codeMap.put(241, "\\x96 ");
		codeMap.put(242, "\\x98 ");
		codeMap.put(243, "\\x97 ");
		codeMap.put(244, "\\x99 ");
		codeMap.put(245, "\\x9b ");
		codeMap.put(246, "\\x9a ");
		codeMap.put(247, "\\xd6 ");
		codeMap.put(248, "\\xbf ");
		codeMap.put(249, "\\x9d ");
		codeMap.put(250, "\\x9c ");
		codeMap.put(251, "\\x9e ");
		codeMap.put(252, "\\x9f ");
		codeMap.put(253, "\\xc6 ");
		codeMap.put(254, "\\xca ");
		codeMap.put(255, "\\xd8 ");
		
		// Membership is tested per char with Character.UnicodeBlock.of, so a set is enough; adding
		// a block twice leaves a single entry.
		CJKUnicodeBlocks.add(Character.UnicodeBlock.CJK_COMPATIBILITY);
		CJKUnicodeBlocks.add(Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS);
		CJKUnicodeBlocks.add(Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS);
		CJKUnicodeBlocks
		.add(Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT);
		CJKUnicodeBlocks.add(Character.UnicodeBlock.CJK_RADICALS_SUPPLEMENT);
		CJKUnicodeBlocks
		.add(Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION);
		CJKUnicodeBlocks.add(Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS);
		CJKUnicodeBlocks
		.add(Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A);
		CJKUnicodeBlocks
		.add(Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B);
		CJKUnicodeBlocks.add(Character.UnicodeBlock.KANGXI_RADICALS);
		CJKUnicodeBlocks
		.add(Character.UnicodeBlock.IDEOGRAPHIC_DESCRIPTION_CHARACTERS);
		CJKUnicodeBlocks
		.add(Character.UnicodeBlock.ENCLOSED_CJK_LETTERS_AND_MONTHS);
		CJKUnicodeBlocks.add(Character.UnicodeBlock.KATAKANA);
		CJKUnicodeBlocks.add(Character.UnicodeBlock.HIRAGANA);
		CJKUnicodeBlocks.add(Character.UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS);
		CJKUnicodeBlocks.add(Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS);
		CJKUnicodeBlocks.add(Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO);
		CJKUnicodeBlocks.add(Character.UnicodeBlock.HANGUL_JAMO);
		CJKUnicodeBlocks.add(Character.UnicodeBlock.HANGUL_SYLLABLES);
		CJKUnicodeBlocks.add(Character.UnicodeBlock.KANBUN);
		CJKUnicodeBlocks.add(Character.UnicodeBlock.KANGXI_RADICALS);
		
	}
	

	/**
	 * Builds the result char by char through encodeUsingChar, so mapped chars become escapes and
	 * unmapped chars are copied unchanged. A null segment and a segment that is exactly one space
	 * both give the empty string. Chars of a surrogate pair are looked up one at a time.
	 */
	public String encode(String segment) {
	
		char arr[] = null;
		StringBuffer sb = new StringBuffer();
	
		if (!(segment == null || segment.equals(" "))) {
			arr = segment.toCharArray();
			for (int j = 0; arr != null && j < arr.length; j++) {
				sb.append(encodeUsingChar((int) arr[j]));
			}
		}
		return sb.toString();
	}
	/**
	 * Falls back to the char itself when codeMap has no entry. For example 8226 becomes the five
	 * characters \xa5 and a space, while 'A' (65) stays "A".
	 */
	private String encodeUsingChar(int c) {
		String str = null;
		String code = codeMap.get(c);
		if (code == null)
			str = String.valueOf((char) c);
		else
			str = code;
		return str;
	}

	/**
	 * Resolves the backslash escapes that encode writes: \q, \Q, \> and \t. Null or empty input is
	 * returned as is.
	 */
	public String decodeEscapedString(String str) {
		if (StringUtils.isEmpty(str)) {
			return str;
		}
		// protect escaped backslashes while the other escapes are resolved
		if (str.contains("\\\\")) {
			// Escaped backslashes are parked in a placeholder first. Otherwise a letter after them
			// would be misread: for input a\\qb (a, two backslashes, q, b), replacing \q directly
			// would match the second backslash and give a\'b. With the placeholder the result is
			// a\qb.
			str = str.replace("\\\\", "@$$@");
		}
		str = str.replace("\\q", "'").replace("\\Q", "`").replace("\\>", ">")
				.replace("\\t", "\t");
		// Restores each parked pair as a single backslash, only after the other escapes are
		// resolved, so the restored backslash cannot start a new escape.
		str = str.replace("@$$@", "\\");

		return str;
	}

	/**
	 * Turns one character code into a string in three stages: the special-code table, then the
	 * FrameRoman table, then a one-byte Cp1252 decode. Any exception is printed and yields the
	 * empty string.
	 */
	public String decodeRomanCode(int code) {
		try {
			// Special codes take priority and can return an escape such as "\x04 " rather than a
			// decoded character.
			String special = convertRomanToSpecial(code);
			if (special != null) {
				return special;
			}
			String encoding = "Cp1252";
			byte[] l_b_Arr = new byte[1];
			// The int is cast to a signed byte, so codes 128 to 255 reach the table as negative
			// case labels. For example 165 becomes -91, which maps to 0x0095, and that byte is
			// then decoded as Cp1252. Codes with no table entry are decoded as their own byte.
			int i = convertFromFrameRoman((byte) code);
			l_b_Arr[0] = i != -1 ? (byte) i : (byte) code;
			Reader r = new InputStreamReader(new ByteArrayInputStream(l_b_Arr),
					encoding);
			// Reads exactly one char from the one-byte stream.
			char c = (char) r.read();
			return "" + c;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

	}

	/**
	 * Returns null for any code not listed, so callers can fall through to the byte tables. Listed
	 * codes give either a "\xNN " escape with a trailing space or a literal character, as for 0x11
	 * and 0x15.
	 */
	public String convertRomanToSpecial(int b) {
		String special = null;
		switch (b) {
		case 4: {
			special = "\\x04 ";
			break;
		}
		case 5: {
			special = "\\x05 ";
			break;
		}
		case 0x08: { // tab
			special = "\\x08 ";
			break;
		}
		case 0x09: {
			special = "\\x09 ";
			break;
		}
		case 0x0A: {
			special = "\\x0a ";
			break;
		}
		case 0x10: {
			special = "\\x10 ";
			break;
		}
		case 0x11: { // Non-breaking space: \\x11
			special = "\u00a0";
			break;
		}
		case 0x12: {
			special = "\\x12 ";
			break;
		}
		case 0x13: { // en space
			special = "\\x13 ";
			break;
		}
		case 0x14: { // em space
			special = "\\x14 ";
			break;
		}
		case 0x15: { // non-breaking hyphen
			special = "\u2011";
			break;
		}
		case 0x60: { // open single quote
			special = "`";
			break;
		}
		case 0x27: { // close single quote
			special = "'";
			break;
		}
		case 0xA1: { // degree
			special = "\u00b0";
			break;
		}
		case 0xDA: { // fract slash
			special = "\u2044";
			break;
		}
		}
		return special;
	}

	// Maps a FrameRoman byte to its Cp1252 code, or -1 if it has none.
	public int convertFromFrameRoman(byte b) {
		// Case labels are signed byte values, so a byte written as 0xA0 in a file appears here as
		// -96. The result is an int in 0x0080 to 0x00FF, meant to be cast back to one byte.
		int c = -1;
		switch (b) {
		case 0x11: // Non-breaking space: \\x11
			c = 0x00A0;
			break;
		case 45: // soft hyphen
			c = 0x00AD;
			break;
		case -96:
			c = 0x0086;
			break;
		
		case -94:
			c = 0x00A2;
			break;
		case -93:
			c = 0x00A3;
			break;
		case -92:
			c = 0x00A7;
			break;
		case -91:
			c = 0x0095;
			break;
		case -90:
			c = 0x00B6;
			break;
		case -89:
			c = 0x00DF;
			break;
		case -88:
			c = 0x00AE;
			break;
		case -87:
			c = 0x00A9;
			break;
		case -86:
			c = 0x0099;
			break;
		case -85:
			c = 0x00B4;
			break;
		case -84:
			c = 0x00A8;
			break;
		case -83:
			c = 0x00A6;
			break;
		case -82:
			c = 0x00C6;
			break;
		case -81:
			c = 0x00D8;
			break;
		case -80:
			c = 0x00D7;
			break;
		case -79:
			c = 0x00B1;
			break;
		case -78:
			c = 0x00F0;
			break;
		case -77:
			c = 0x008A;
			break;
		case -76:
			c = 0x00A5;
			break;
		case -75:
			c = 0x00B5;
			break;
		case -74:
			c = 0x00B9;
			break;
		case -73:
			c = 0x00B2;
			break;
		case -72:
			c = 0x00B3;
			break;
		case -71:
			c = 0x00BC;
			break;
		case -70:
			c = 0x00BD;
			break;
		case -69:
			c = 0x00AA;
			break;
		case -68:
			c = 0x00BA;
			break;
		case -67:
			c = 0x00BE;
			break;
		case -66:
			c = 0x00E6;
			break;
		case -65:
			c = 0x00F8;
			break;
		case -64:
			c = 0x00BF;
			break;
		case -63:
			c = 0x00A1;
			break;
		case -62:
			c = 0x00AC;
			break;
		case -61:
			c = 0x00D0;
			break;
		case -60:
			c = 0x0083;
			break;
		case -59:
			c = 0x00DD;
			break;
		case -58:
			c = 0x00FD;
			break;
		case -57:
			c = 0x00AB;
			break;
		case -56:
			c = 0x00BB;
			break;
		case -55:
			c = 0x0085;
			break;
		case -54:
			c = 0x00FE;
			break;
		case -53:
			c = 0x00C0;
			break;
		case -52:
			c = 0x00C3;
			break;
		case -51:
			c = 0x00D5;
			break;
		case -50:
			c = 0x008C;
			break;
		case -49:
			c = 0x009C;
			break;
		case -48:
			c = 0x0096;
			break;
		case -47:
			c = 0x0097;
			break;
		case -46:
			c = 0x0093;
			break;
		case -45:
			c = 0x0094;
			break;
		case -44:
			c = 0x0091;
			break;
		case -43:
			c = 0x0092;
			break;
		case -42:
			c = 0x00F7;
			break;
		case -41:
			c = 0x00DE;
			break;
		case -40:
			c = 0x00FF;
			break;
		case -39:
			c = 0x009F;
			break;
		case -37:
			c = 0x00A4;
			break;
		case -36:
			c = 0x008B;
			break;
		case -35:
			c = 0x009B;
			break;
		case -32:
			c = 0x0087;
			break;
		case -31:
			c = 0x00B7;
			break;
		case -30:
			c = 0x0082;
			break;
		case -29:
			c = 0x0084;
			break;
		case -28:
			c = 0x0089;
			break;
		case -27:
			c = 0x00C2;
			break;
		case -26:
			c = 0x00CA;
			break;
		case -25:
			c = 0x00C1;
			break;
		case -24:
			c = 0x00CB;
			break;
		case -23:
			c = 0x00C8;
			break;
		case -22:
			c = 0x00CD;
			break;
		case -21:
			c = 0x00CE;
			break;
		case -20:
			c = 0x00CF;
			break;
		case -19:
			c = 0x00CC;
			break;
		case -18:
			c = 0x00D3;
			break;
		case -17:
			c = 0x00D4;
			break;
		case -16:
			c = 0x009A;
			break;
		case -15:
			c = 0x00D2;
			break;
		case -14:
			c = 0x00DA;
			break;
		case -13:
			c = 0x00DB;
			break;
		case -12:
			c = 0x00D9;
			break;
		case -11:
			c = 0x0080;
			break;
		case -10:
			c = 0x0088;
			break;
		case -9:
			c = 0x0098;
			break;
		case -8:
			c = 0x00AF;
			break;
		case -7:
			c = 0x008D;
			break;
		case -6:
			c = 0x008E;
			break;
		case -5:
			c = 0x00B0;
			break;
		case -4:
			c = 0x00B8;
			break;
		case -3:
			c = 0x009D;
			break;
		case -2:
			c = 0x009E;
			break;
		case -127:
			c = 0x00C5;
			break;
		case -128:
			c = 0x00C4;
			break;
		case -126:
			c = 0x00C7;
			break;
		case -125:
			c = 0x00C9;
			break;
		case -124:
			c = 0x00D1;
			break;
		case -123:
			c = 0x00D6;
			break;
		case -122:
			c = 0x00DC;
			break;
		case -121:
			c = 0x00E1;
			break;
		case -120:
			c = 0x00E0;
			break;
		case -119:
			c = 0x00E2;
			break;
		case -118:
			c = 0x00E4;
			break;
		case -117:
			c = 0x00E3;
			break;
		case -116:
			c = 0x00E5;
			break;
		case -115:
			c = 0x00E7;
			break;
		case -114:
			c = 0x00E9;
			break;
		case -113:
			c = 0x00E8;
			break;
		case -112:
			c = 0x00EA;
			break;
		case -111:
			c = 0x00EB;
			break;
		case -110:
			c = 0x00ED;
			break;
		case -109:
			c = 0x00EC;
			break;
		case -108:
			c = 0x00EE;
			break;
		case -107:
			c = 0x00EF;
			break;
		case -106:
			c = 0x00F1;
			break;
		case -105:
			c = 0x00F3;
			break;
		case -104:
			c = 0x00F2;
			break;
		case -103:
			c = 0x00F4;
			break;
		case -102:
			c = 0x00F6;
			break;
		case -101:
			c = 0x00F5;
			break;
		case -100:
			c = 0x00FA;
			break;
		case -99:
			c = 0x00F9;
			break;
		case -98:
			c = 0x00FB;
			break;
		case -97:
			c = 0x00FC;
			break;
		}
		return c;
	}
	
	/**
	 * The string must not be null, since replace is called on it directly. Each escape is matched
	 * together with its trailing space, so "\x13 " becomes U+2002 while "\x13" without the space
	 * is left alone.
	 */
	public String decode(String string, String fEncoding) {
		
		// Decode string
		string = string.replace("\\x04 ",  "\u00AD");
		// Some escapes are dropped entirely instead of being turned into a character.
		string = string.replace("\\x05 ",  "");
		string = string.replace("\\x08 ",  "\t");
		string = string.replace("\\x09 ",  "");
		string = string.replace("\\x0a ",  "");
		string = string.replace("\\x10 ",  "\u2009");
		string = string.replace("\\x11 ",  "\u00A0");
		string = string.replace("\\x12 ",  "\u2009");
		string = string.replace("\\x13 ",  "\u2002");
		string = string.replace("\\x14 ",  "\u2003");
		string = string.replace("\\x15 ",  "\u2011");
		string = string.replace("\\x60 ",  "`");
		string = string.replace("\\x27 ", "'");
		string = string.replace("\\xda ", "\u2044");// fraction slash
		// These escapes become the character with the same code as the hex digits, for example
		// \xfe to U+00FE.
		string = string.replace("\\xde ", "\u00de");
		string = string.replace("\\xdf ", "\u00df");
		string = string.replace("\\xf5 ", "\u00f5");
		string = string.replace("\\xf9 ", "\u00f9");
		string = string.replace("\\xfa ", "\u00fa");

		string = string.replace("\\xfe ", "\u00fe");
		string = string.replace("\\xfd ", "\u00fd");
		// Backslash escapes are resolved last, after the hex escapes, so their backslashes are
		// still in place when the \x patterns are matched.
		return decodeEscapedString(string);
	}
	
	
	/**
	 * Escapes MIF text. With isUnicode true it stops after the basic escapes. Otherwise it also
	 * applies codeMap and then, if the locale's language selects an Asian encoding, the CJK byte
	 * escapes. Null input returns null, and any exception is printed and also returns null.
	 */
	public String encode(String segment, Locale targetLocale, boolean isUnicode){
		
		try{
			if (segment==null) return segment;
		
			// Backslashes must be doubled first, because every later step adds single backslashes
			// (\x15, \Q, \q, \t, \>) that must not be doubled again.
			segment = segment.replace("\\", "\\\\");
			segment = segment.replace("\u2011", "\\x15 ");
			segment = segment.replace("`", "\\Q");
			segment = segment.replace("'", "\\q");
			// U+0080 is removed rather than escaped.
			segment = segment.replace("\u0080", "");
			segment = segment.replace("\t", "\\t");
			segment = segment.replace(">", "\\>");
			
			if(isUnicode)
				return segment;
			
			// codeMap escapes are added after backslash doubling, so their leading backslash stays
			// single. This call also turns a segment that is exactly one space into an empty
			// string.
			segment = encode(segment);
			String encoding = null;
			// A null locale, or a language code that getEncodingFromLanguage does not recognize,
			// ends encoding after the codeMap step.
			if(targetLocale!=null){
				encoding = getEncodingFromLanguage(targetLocale.getCode());
				if(encoding==null){
					return segment;
				}
			}
			
			if(StringUtils.isEmpty(segment) || encoding == null)
				return segment;
			
			if(encoding.equalsIgnoreCase("GBK")){
				
				// Loops over a snapshot of the chars while segment is rebuilt. replaceAll swaps
				// every occurrence of a char at once, so later repeats of that char find nothing
				// left to replace. Chars without a table entry are left as they are.
				char[] chArr = segment.toCharArray();
				for(char c: chArr){
					if(CJKUnicodeBlocks.contains(Character.UnicodeBlock.of(c))){
						// Builds the key the same way the tables store it: uppercase hex with no
						// leading zeros, such as "4E00".
						String unicodeHex = Integer.toHexString(c).toUpperCase(java.util.Locale.ROOT);
						String shiftHex = gbkMap.get(unicodeHex);
						if(shiftHex==null) continue;
						// The replacement is passed to replaceAll, which treats a backslash as an
						// escape, so the doubled backslash in the Java string yields one literal
						// backslash. A table value such as "ABCD" therefore becomes \xab \xcd,
						// each half followed by a space and lowercased.
						String firstCode = "\\\\x"+shiftHex.substring(0,2)+" ";
						String secondCode = "\\\\x"+shiftHex.substring(2)+" ";
						segment = segment.replaceAll(String.valueOf(c), firstCode.toLowerCase(java.util.Locale.ROOT)+secondCode.toLowerCase(java.util.Locale.ROOT));
					}
				}
				
			}else if(encoding.equalsIgnoreCase("Shift_JIS")){

				// Same substitution as the GBK branch, but using the table loaded from the
				// Shift_JIS resource.
				char[] chArr = segment.toCharArray();
				for(char c: chArr){
					if(CJKUnicodeBlocks.contains(Character.UnicodeBlock.of(c))){
						String unicodeHex = Integer.toHexString(c).toUpperCase(java.util.Locale.ROOT);
						String shiftHex = shiftJISMap.get(unicodeHex);
						if(shiftHex==null) continue;
						String firstCode = "\\\\x"+shiftHex.substring(0,2)+" ";
						String secondCode = "\\\\x"+shiftHex.substring(2)+" ";
						segment = segment.replaceAll(String.valueOf(c), firstCode.toLowerCase(java.util.Locale.ROOT)+secondCode.toLowerCase(java.util.Locale.ROOT));
					}
				}
							
			}else if(encoding.equalsIgnoreCase("Big5")){
				
				// Same substitution, using the table loaded from the Big5 resource.
				char[] chArr = segment.toCharArray();
				for(char c: chArr){
					if(CJKUnicodeBlocks.contains(Character.UnicodeBlock.of(c))){
						String unicodeHex = Integer.toHexString(c).toUpperCase(java.util.Locale.ROOT);
						String shiftHex = big5Map.get(unicodeHex);
						if(shiftHex==null) continue;
						String firstCode = "\\\\x"+shiftHex.substring(0,2)+" ";
						String secondCode = "\\\\x"+shiftHex.substring(2)+" ";
						segment = segment.replaceAll(String.valueOf(c), firstCode.toLowerCase(java.util.Locale.ROOT)+secondCode.toLowerCase(java.util.Locale.ROOT));
					}
				}
							
			}else if(encoding.equalsIgnoreCase("EUC_KR")){
				
				// Same substitution, using the table loaded from the KSC5601 resource.
				char[] chArr = segment.toCharArray();
				for(char c: chArr){
					if(CJKUnicodeBlocks.contains(Character.UnicodeBlock.of(c))){
						String unicodeHex = Integer.toHexString(c).toUpperCase(java.util.Locale.ROOT);
						String shiftHex = koreanMap.get(unicodeHex);
						if(shiftHex==null) continue;
						String firstCode = "\\\\x"+shiftHex.substring(0,2)+" ";
						String secondCode = "\\\\x"+shiftHex.substring(2)+" ";
						segment = segment.replaceAll(String.valueOf(c), firstCode.toLowerCase(java.util.Locale.ROOT)+secondCode.toLowerCase(java.util.Locale.ROOT));
					}
				}			
						
			}
			
			
			
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return segment;
	}
	
	/**
	 * Works the same as the three-argument encode, except that U+00A0 is also turned into "\x11 ".
	 * Null input and exceptions still return null, and isUnicode still stops after the basic
	 * escapes.
	 */
	public String encode_nonParaText(String segment, Locale targetLocale, boolean isUnicode){
		
		try{
			if (segment==null) return segment;
		
			segment = segment.replace("\\", "\\\\");
			// Runs after backslash doubling, so the backslash of "\x11 " stays single.
			segment = segment.replace("\u00A0", "\\x11 ");
			segment = segment.replace("\u2011", "\\x15 ");
			segment = segment.replace("`", "\\Q");
			segment = segment.replace("'", "\\q");
			segment = segment.replace("\u0080", "");
			segment = segment.replace("\t", "\\t");
			segment = segment.replace(">", "\\>");
			
			if(isUnicode)
				return segment;
			
			// From here on the steps match encode: codeMap, then the locale's encoding selects
			// which CJK table is used.
			segment = encode(segment);
			String encoding = null;
			if(targetLocale!=null){
				encoding = getEncodingFromLanguage(targetLocale.getCode());
				if(encoding==null){
					return segment;
				}
			}
			
			if(StringUtils.isEmpty(segment) || encoding == null)
				return segment;
			
			if(encoding.equalsIgnoreCase("GBK")){
				
				// Only the table consulted differs between the four branches below, and a char
				// that has no entry is kept unchanged.
				char[] chArr = segment.toCharArray();
				for(char c: chArr){
					if(CJKUnicodeBlocks.contains(Character.UnicodeBlock.of(c))){
						String unicodeHex = Integer.toHexString(c).toUpperCase(java.util.Locale.ROOT);
						String shiftHex = gbkMap.get(unicodeHex);
						if(shiftHex==null) continue;
						String firstCode = "\\\\x"+shiftHex.substring(0,2)+" ";
						String secondCode = "\\\\x"+shiftHex.substring(2)+" ";
						segment = segment.replaceAll(String.valueOf(c), firstCode.toLowerCase(java.util.Locale.ROOT)+secondCode.toLowerCase(java.util.Locale.ROOT));
					}
				}
				
			}else if(encoding.equalsIgnoreCase("Shift_JIS")){

				char[] chArr = segment.toCharArray();
				for(char c: chArr){
					if(CJKUnicodeBlocks.contains(Character.UnicodeBlock.of(c))){
						String unicodeHex = Integer.toHexString(c).toUpperCase(java.util.Locale.ROOT);
						String shiftHex = shiftJISMap.get(unicodeHex);
						if(shiftHex==null) continue;
						String firstCode = "\\\\x"+shiftHex.substring(0,2)+" ";
						String secondCode = "\\\\x"+shiftHex.substring(2)+" ";
						segment = segment.replaceAll(String.valueOf(c), firstCode.toLowerCase(java.util.Locale.ROOT)+secondCode.toLowerCase(java.util.Locale.ROOT));
					}
				}
							
			}else if(encoding.equalsIgnoreCase("Big5")){
				
				char[] chArr = segment.toCharArray();
				for(char c: chArr){
					if(CJKUnicodeBlocks.contains(Character.UnicodeBlock.of(c))){
						String unicodeHex = Integer.toHexString(c).toUpperCase(java.util.Locale.ROOT);
						String shiftHex = big5Map.get(unicodeHex);
						if(shiftHex==null) continue;
						String firstCode = "\\\\x"+shiftHex.substring(0,2)+" ";
						String secondCode = "\\\\x"+shiftHex.substring(2)+" ";
						segment = segment.replaceAll(String.valueOf(c), firstCode.toLowerCase(java.util.Locale.ROOT)+secondCode.toLowerCase(java.util.Locale.ROOT));
					}
				}
							
			}else if(encoding.equalsIgnoreCase("EUC_KR")){
				
				char[] chArr = segment.toCharArray();
				for(char c: chArr){
					if(CJKUnicodeBlocks.contains(Character.UnicodeBlock.of(c))){
						String unicodeHex = Integer.toHexString(c).toUpperCase(java.util.Locale.ROOT);
						String shiftHex = koreanMap.get(unicodeHex);
						if(shiftHex==null) continue;
						String firstCode = "\\\\x"+shiftHex.substring(0,2)+" ";
						String secondCode = "\\\\x"+shiftHex.substring(2)+" ";
						segment = segment.replaceAll(String.valueOf(c), firstCode.toLowerCase(java.util.Locale.ROOT)+secondCode.toLowerCase(java.util.Locale.ROOT));
					}
				}			
						
			}
			
			
			
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return segment;
	}
	
	/**
	 * Translates the names listed below into Java charset names. Any other non-null value is
	 * treated as a language code, and null goes to getEncodingFromLanguage, which returns null.
	 * The result is never the empty string.
	 */
	public String getEncoding(String fEncoding){
		
		String tgtEncoding = StringUtils.EMPTY;
		if(fEncoding != null){
			if(fEncoding.equals("JISX0208.ShiftJIS"))
				tgtEncoding = "Shift_JIS";
			else if(fEncoding.equals("BIG5"))
				tgtEncoding = "Big5";
			else if(fEncoding.equals("GB2312-80.EUC"))
				tgtEncoding = "GBK";
			else if(fEncoding.equals("KSC5601-1992"))
				tgtEncoding = "EUC_KR";
			else
				return getEncodingFromLanguage(fEncoding);
			return tgtEncoding;
		}
			
		return getEncodingFromLanguage(fEncoding);
	}
	
	/**
	 * Chooses a charset from a language code's prefix, ignoring case: ja gives Shift_JIS, zh gives
	 * Big5 or GBK, ko gives EUC_KR, and anything else, or null, gives null.
	 */
	private String getEncodingFromLanguage(String language){
		
		if(language!=null){
			if(language.toLowerCase(java.util.Locale.ROOT).startsWith("ja"))
				return "Shift_JIS";
			else if(language.toLowerCase(java.util.Locale.ROOT).startsWith("zh")){
				// Takes everything after the first hyphen, or the whole string when there is none
				// (indexOf returns -1, plus 1 gives 0). "zh-TW" gives "TW" and so Big5, while "zh"
				// and "zh-Hant-TW" both give GBK.
				String sub = language.substring(language.indexOf("-")+1);
				if("tw".equalsIgnoreCase(sub) || "hk".equalsIgnoreCase(sub) || "mo".equalsIgnoreCase(sub) )
					return "Big5";
				else
					return "GBK";
			}else if(language.toLowerCase(java.util.Locale.ROOT).startsWith("ko"))
				return "EUC_KR";
		}
		return null;
	}
	
	
	/**
	 * Fills shiftJISMap from a comma-separated resource in which the first column holds the target
	 * code and the second the Unicode value. The map is keyed by the Unicode value so encode can
	 * look up by character. Read errors are printed and leave the map partly filled.
	 */
	private static void loadShiftJISMap(){
		InputStream is = MIFEncoder.class.getClassLoader().getResourceAsStream("properties/mif/SHIFTJIS.TXT");
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line = "";
		try{
			while ((line = br.readLine()) != null) {
				// Only lines that begin with "0" are treated as data; every other line is skipped.
				if(line.startsWith("0")){
					String[] arr = line.split(",");
					// substring(2) removes the two-character prefix of each column, so "0x4E00" is
					// stored as "4E00". If a Unicode value appears twice, the later line
					// overwrites the earlier one.
					String shiftHex = arr[0].substring(2);
					String unicodeHex = arr[1].substring(2);
					shiftJISMap.put(unicodeHex, shiftHex);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
	        IOUtils.closeQuietly(br);
	    }
	}
	
	/**
	 * Fills koreanMap the same way, from the KSC5601 resource, keyed by the Unicode column.
	 */
	private static void loadKoreanMap(){
		InputStream is = MIFEncoder.class.getClassLoader().getResourceAsStream("properties/mif/KSC5601.TXT");
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line = "";
		try{
			while ((line = br.readLine()) != null) {
				if(line.startsWith("0")){
					String[] arr = line.split(",");
					String shiftHex = arr[0].substring(2);
					String unicodeHex = arr[1].substring(2);
					koreanMap.put(unicodeHex, shiftHex);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
	        IOUtils.closeQuietly(br);
	    }
	}
	
	/**
	 * Fills big5Map the same way, from the Big5 resource.
	 */
	private static void loadBig5Map(){
		InputStream is = MIFEncoder.class.getClassLoader().getResourceAsStream("properties/mif/BIG5.TXT");
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line = "";
		try{
			while ((line = br.readLine()) != null) {
				if(line.startsWith("0")){
					String[] arr = line.split(",");
					String shiftHex = arr[0].substring(2);
					String unicodeHex = arr[1].substring(2);
					big5Map.put(unicodeHex, shiftHex);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
	        IOUtils.closeQuietly(br);
	    }
	}
	
	/**
	 * Fills gbkMap from the CP936 resource, which encode uses whenever the chosen encoding is GBK.
	 */
	private static void loadGBKMap(){
		InputStream is = MIFEncoder.class.getClassLoader().getResourceAsStream("properties/mif/CP936.TXT");
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line = "";
		try{
			while ((line = br.readLine()) != null) {
				if(line.startsWith("0")){
					String[] arr = line.split(",");
					String shiftHex = arr[0].substring(2);
					String unicodeHex = arr[1].substring(2);
					gbkMap.put(unicodeHex, shiftHex);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
	        IOUtils.closeQuietly(br);
	    }
	}
	
	/**
	 * Applies the same basic escapes as encode_nonParaText, including the U+00A0 escape, but never
	 * applies codeMap or the CJK tables and takes no locale. Null input returns null, and any
	 * exception is printed and returns null.
	 */
	public String encodeMarkerText(String segment){
		
		try{
			if (segment==null) return segment;
		
			// Doubling backslashes before the other replacements keeps the backslashes they add,
			// as in "\x11 " and "\q", single.
			segment = segment.replace("\\", "\\\\");
			segment = segment.replace("\u00A0", "\\x11 ");
			segment = segment.replace("\u2011", "\\x15 ");
			segment = segment.replace("`", "\\Q");
			segment = segment.replace("'", "\\q");
			segment = segment.replace("\u0080", "");
			segment = segment.replace("\t", "\\t");
			segment = segment.replace(">", "\\>");
			
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return segment;
	}
	
}
