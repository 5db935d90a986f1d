// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import java.util.Locale;

public final class SaveFormat {
	public static final int DOC = 10;
	public static final int DOT = 11;
	public static final int DOCX = 20;
	public static final int DOCM = 21;
	public static final int DOTX = 22;
	public static final int DOTM = 23;
	public static final int FLAT_OPC = 24;
	public static final int RTF = 30;
	public static final int PDF = 40;
	public static final int HTML = 50;
	public static final int TEXT = 70;

	private SaveFormat() {
	}

	static int fromFileName(String fileName) {
		String n = fileName.toLowerCase(Locale.ROOT);
		String ext = n.substring(n.lastIndexOf('.') + 1);
		switch (ext) {
			case "doc" :
				return DOC;
			case "dot" :
				return DOT;
			case "docm" :
				return DOCM;
			case "dotx" :
				return DOTX;
			case "dotm" :
				return DOTM;
			case "xml" :
				return FLAT_OPC;
			case "rtf" :
				return RTF;
			case "pdf" :
				return PDF;
			case "htm" :
			case "html" :
				return HTML;
			case "txt" :
				return TEXT;
			default :
				return DOCX;
		}
	}
}
