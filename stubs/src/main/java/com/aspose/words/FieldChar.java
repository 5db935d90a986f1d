// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Start, separator or end of a field (w:fldChar). */
public abstract class FieldChar extends SpecialChar {
	private static final Map<String, Integer> TYPES = new HashMap<>();
	static {
		String[] names = { "REF:3", "XE:4", "SET:6", "IF:7", "INDEX:8", "TC:9", "STYLEREF:10", "RD:11", "SEQ:12",
				"TOC:13", "INFO:14", "TITLE:15", "SUBJECT:16", "AUTHOR:17", "KEYWORDS:18", "COMMENTS:19",
				"LASTSAVEDBY:20", "CREATEDATE:21", "SAVEDATE:22", "PRINTDATE:23", "REVNUM:24", "EDITTIME:25",
				"NUMPAGES:26", "NUMWORDS:27", "NUMCHARS:28", "FILENAME:29", "TEMPLATE:30", "DATE:31", "TIME:32",
				"PAGE:33", "=:34", "QUOTE:35", "INCLUDE:36", "PAGEREF:37", "ASK:38", "FILLIN:39", "DATA:40",
				"NEXT:41", "NEXTIF:42", "SKIPIF:43", "MERGEREC:44", "DDE:45", "DDEAUTO:46", "GLOSSARY:47",
				"PRINT:48", "EQ:49", "GOTOBUTTON:50", "MACROBUTTON:51", "AUTONUMOUT:52", "AUTONUMLGL:53",
				"AUTONUM:54", "IMPORT:55", "LINK:56", "SYMBOL:57", "EMBED:58", "MERGEFIELD:59", "USERNAME:60",
				"USERINITIALS:61", "USERADDRESS:62", "BARCODE:63", "DOCVARIABLE:64", "SECTION:65",
				"SECTIONPAGES:66", "INCLUDEPICTURE:67", "INCLUDETEXT:68", "FILESIZE:69", "FORMTEXT:70",
				"FORMCHECKBOX:71", "NOTEREF:72", "TOA:73", "TA:74", "MERGESEQ:75", "DATABASE:78", "AUTOTEXT:79",
				"COMPARE:80", "ADDIN:81", "FORMDROPDOWN:83", "ADVANCE:84", "DOCPROPERTY:85", "CONTROL:87",
				"HYPERLINK:88", "AUTOTEXTLIST:89", "LISTNUM:90", "BIDIOUTLINE:92", "ADDRESSBLOCK:93",
				"GREETINGLINE:94", "SHAPE:95", "CITATION:96", "BIBLIOGRAPHY:97" };
		for (String n : names) {
			int i = n.lastIndexOf(':');
			TYPES.put(n.substring(0, i), Integer.valueOf(n.substring(i + 1)));
		}
	}

	int fieldType;
	/** The field's start, linked when the field is read or built. */
	FieldStart start;

	FieldChar(Document document, String text, int fieldType) {
		super(document, text);
		this.fieldType = fieldType;
	}

	/** Field type for a field code: 0 for none, 1 when the keyword is unknown. */
	static int typeOf(String code) {
		String c = code.trim();
		if (c.isEmpty())
			return 0;
		if (c.startsWith("="))
			return 34;
		String keyword = c.split("[\\s\\\\]", 2)[0].toUpperCase(Locale.ROOT);
		Integer t = TYPES.get(keyword);
		return t == null ? 1 : t;
	}

	@Override
	void cloneContent(Node source, boolean isCloneChildren) {
		start = this instanceof FieldStart ? (FieldStart) this : null;
	}

	public int getFieldType() {
		return fieldType;
	}

	/** The field this character belongs to, found by walking the document in order. */
	public Field getField() {
		return new Field(this instanceof FieldStart ? (FieldStart) this : Field.startOf(this));
	}
}
