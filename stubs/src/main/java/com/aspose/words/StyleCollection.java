// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.xmlbeans.XmlObject;

public class StyleCollection {
	private final Map<String, Style> byId = new LinkedHashMap<>();
	/** The character style text has when it has none of its own. */
	final Style defaultCharacter;

	StyleCollection(Document document, Iterable<XmlObject> styles) {
		Style dflt = null;
		for (XmlObject s : styles) {
			Style style = new Style(document, s);
			byId.put(style.id, style);
			if (style.getType() == 2 && "1".equals(PoiXml.attr(s, "default")))
				dflt = style;
		}
		if (dflt == null) {
			XmlObject s = PoiXml.element("style");
			PoiXml.setAttr(s, "type", "character");
			PoiXml.setAttr(s, "default", "1");
			PoiXml.setAttr(s, "styleId", "DefaultParagraphFont");
			PoiXml.setAttr(PoiXml.appendNew(s, PoiXml.W, "name"), "val", "Default Paragraph Font");
			dflt = new Style(document, s);
		}
		defaultCharacter = dflt;
	}

	Style byId(String id) {
		return id == null ? null : byId.get(id);
	}

	/** The style with the given name, or null. */
	public Style get(String name) {
		for (Style s : byId.values())
			if (s.getName().equalsIgnoreCase(name))
				return s;
		return defaultCharacter.getName().equalsIgnoreCase(name) ? defaultCharacter : null;
	}
}
