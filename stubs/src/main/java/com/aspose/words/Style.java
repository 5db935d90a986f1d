// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import java.util.ArrayList;
import java.util.List;

import org.apache.xmlbeans.XmlObject;

/** A w:style of the styles part. */
public class Style implements RunProps {
	final Document document;
	final XmlObject xml;
	final String id;

	Style(Document document, XmlObject xml) {
		this.document = document;
		this.xml = xml;
		this.id = PoiXml.attr(xml, "styleId");
	}

	public String getName() {
		String n = PoiXml.val(xml, "name");
		return n == null ? id : n;
	}

	/** 1 paragraph, 2 character, 3 table, 4 list. */
	public int getType() {
		String t = PoiXml.attr(xml, "type");
		return "character".equals(t) ? 2 : "table".equals(t) ? 3 : "numbering".equals(t) ? 4 : 1;
	}

	public Font getFont() {
		return new Font(this);
	}

	@Override
	public XmlObject rPr(boolean create) {
		return create ? PoiXml.ensure(xml, "rPr", null) : PoiXml.child(xml, "rPr");
	}

	@Override
	public List<XmlObject> inherited() {
		List<XmlObject> l = new ArrayList<>(document.styleProps(PoiXml.val(xml, "basedOn"), "rPr"));
		if (document.defaultRunProps != null)
			l.add(document.defaultRunProps);
		return l;
	}
}
