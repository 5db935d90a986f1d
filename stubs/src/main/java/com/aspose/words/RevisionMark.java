// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.xmlbeans.XmlObject;

/** A tracked change as the file holds it: the empty w:ins, w:del, w:moveFrom or w:moveTo element. */
final class RevisionMark {
	private static final AtomicInteger NEXT_ID = new AtomicInteger(900000);
	final int type;
	final boolean moveTo;
	final XmlObject xml;
	final RevisionGroup group = new RevisionGroup();

	private RevisionMark(int type, boolean moveTo, XmlObject xml) {
		this.type = type;
		this.moveTo = moveTo;
		this.xml = xml;
	}

	/** Mark for a wrapper element; null when the element is no tracked change. */
	static RevisionMark of(XmlObject element) {
		switch (PoiXml.local(element)) {
			case "ins" :
				return new RevisionMark(RevisionType.INSERTION, false, element);
			case "del" :
				return new RevisionMark(RevisionType.DELETION, false, element);
			case "moveFrom" :
				return new RevisionMark(RevisionType.MOVING, false, element);
			case "moveTo" :
				return new RevisionMark(RevisionType.MOVING, true, element);
			default :
				return null;
		}
	}

	static RevisionMark create(int type, String author) {
		XmlObject e = PoiXml.element(type == RevisionType.DELETION ? "del" : "ins");
		PoiXml.setAttr(e, "id", String.valueOf(NEXT_ID.incrementAndGet()));
		PoiXml.setAttr(e, "author", author);
		PoiXml.setAttr(e, "date", format().format(new Date()));
		return new RevisionMark(type, false, e);
	}

	boolean isInsertion() {
		return type == RevisionType.INSERTION || (type == RevisionType.MOVING && moveTo);
	}

	String author() {
		return PoiXml.attr(xml, "author");
	}

	Date date() {
		String d = PoiXml.attr(xml, "date");
		if (d != null) {
			try {
				return format().parse(d.length() > 19 ? d.substring(0, 19) + "Z" : d);
			} catch (ParseException e) {
				// no date in a form we read
			}
		}
		return new Date(0);
	}

	private static SimpleDateFormat format() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}
}
