// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.xmlbeans.XmlObject;

public class StyleCollection {
	private final Map<String, Style> byId = new LinkedHashMap<>();

	StyleCollection(Document document, Iterable<XmlObject> styles) {
		for (XmlObject s : styles) {
			Style style = new Style(document, s);
			byId.put(style.id, style);
		}
	}

	Style byId(String id) {
		return id == null ? null : byId.get(id);
	}

	/** The style with the given name, or null. */
	public Style get(String name) {
		for (Style s : byId.values())
			if (s.getName().equalsIgnoreCase(name))
				return s;
		return null;
	}

	public int getCount() {
		return byId.size();
	}
}
