// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.xmlbeans.XmlObject;

/** The w:listItem entries of a drop-down list or combo box. */
public class SdtListItemCollection implements Iterable<SdtListItem> {
	private final XmlObject list;

	SdtListItemCollection(XmlObject list) {
		this.list = list;
	}

	private java.util.List<XmlObject> items() {
		java.util.List<XmlObject> l = PoiXml.children(list);
		l.removeIf(o -> !"listItem".equals(PoiXml.local(o)));
		return l;
	}

	public int getCount() {
		return items().size();
	}

	public SdtListItem get(int index) {
		XmlObject o = items().get(index);
		String value = PoiXml.attr(o, "value");
		String text = PoiXml.attr(o, "displayText");
		return new SdtListItem(text == null ? value : text, value);
	}

	public void add(SdtListItem item) {
		if (list == null)
			return;
		XmlObject o = PoiXml.appendNew(list, PoiXml.W, "listItem");
		PoiXml.setAttr(o, "displayText", item.displayText);
		PoiXml.setAttr(o, "value", item.value);
	}

	public void clear() {
		for (XmlObject o : items())
			PoiXml.remove(o);
	}

	@Override
	public Iterator<SdtListItem> iterator() {
		java.util.List<SdtListItem> l = new ArrayList<>();
		for (int i = 0; i < getCount(); i++)
			l.add(get(i));
		return l.iterator();
	}
}
