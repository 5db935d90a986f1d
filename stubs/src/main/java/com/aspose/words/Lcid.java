// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import java.util.HashMap;
import java.util.Map;

/** Windows locale ids and the language tags WordprocessingML writes for them. */
final class Lcid {
	private static final Map<Integer, String> TAGS = new HashMap<>();
	private static final Map<String, Integer> IDS = new HashMap<>();

	static {
		Object[] t = { 0x0401, "ar-SA", 0x0402, "bg-BG", 0x0403, "ca-ES", 0x0404, "zh-TW", 0x0405, "cs-CZ", 0x0406,
				"da-DK", 0x0407, "de-DE", 0x0408, "el-GR", 0x0409, "en-US", 0x040A, "es-ES_tradnl", 0x040B, "fi-FI",
				0x040C, "fr-FR", 0x040D, "he-IL", 0x040E, "hu-HU", 0x040F, "is-IS", 0x0410, "it-IT", 0x0411, "ja-JP",
				0x0412, "ko-KR", 0x0413, "nl-NL", 0x0414, "nb-NO", 0x0415, "pl-PL", 0x0416, "pt-BR", 0x0418, "ro-RO",
				0x0419, "ru-RU", 0x041A, "hr-HR", 0x041B, "sk-SK", 0x041D, "sv-SE", 0x041E, "th-TH", 0x041F, "tr-TR",
				0x0420, "ur-PK", 0x0421, "id-ID", 0x0422, "uk-UA", 0x0424, "sl-SI", 0x0425, "et-EE", 0x0426, "lv-LV",
				0x0427, "lt-LT", 0x0429, "fa-IR", 0x042A, "vi-VN", 0x0439, "hi-IN", 0x043E, "ms-MY", 0x0804, "zh-CN",
				0x0807, "de-CH", 0x0809, "en-GB", 0x080A, "es-MX", 0x080C, "fr-BE", 0x0813, "nl-BE", 0x0816, "pt-PT",
				0x081A, "sr-Latn-CS", 0x0C04, "zh-HK", 0x0C07, "de-AT", 0x0C09, "en-AU", 0x0C0A, "es-ES", 0x0C0C,
				"fr-CA", 0x1004, "zh-SG", 0x1009, "en-CA", 0x100C, "fr-CH", 0x1409, "en-NZ", 0x1809, "en-IE" };
		for (int i = 0; i < t.length; i += 2) {
			TAGS.put((Integer) t[i], (String) t[i + 1]);
			IDS.put(((String) t[i + 1]).toLowerCase(), (Integer) t[i]);
		}
	}

	private Lcid() {
	}

	/** The id for a w:lang value (a tag or a hexadecimal id); 0 when unknown or absent. */
	static int of(String tag) {
		if (tag == null)
			return 0;
		Integer id = IDS.get(tag.toLowerCase());
		if (id != null)
			return id;
		if (tag.matches("[0-9A-Fa-f]{4}"))
			return Integer.parseInt(tag, 16);
		for (Map.Entry<String, Integer> e : IDS.entrySet())
			if (e.getKey().startsWith(tag.toLowerCase() + "-"))
				return e.getValue();
		return 0;
	}

	/** The tag written for an id; ids without a known tag are written as four hex digits. */
	static String tag(int id) {
		String tag = TAGS.get(id);
		return tag != null ? tag : String.format("%04X", id);
	}
}
