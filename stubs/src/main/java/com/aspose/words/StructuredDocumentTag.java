// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import java.util.Collections;
import java.util.List;

import org.apache.xmlbeans.XmlObject;

/** A content control (w:sdt); its xml keeps w:sdtPr, w:sdtEndPr and an empty w:sdtContent. */
public class StructuredDocumentTag extends CompositeNode<Node> {
	private static final String[][] TYPES = { { "bibliography", "1" }, { "citation", "2" }, { "equation", "3" },
			{ "dropDownList", "4" }, { "comboBox", "5" }, { "date", "6" }, { "docPartList", "7" },
			{ "docPartObj", "8" }, { "group", "9" }, { "picture", "10" }, { "richText", "11" }, { "text", "12" },
			{ "checkbox", "13" }, { "repeatingSection", "14" }, { "repeatingSectionItem", "15" } };
	/** 1 inline, 2 block, 3 row, 4 cell. */
	final int level;

	StructuredDocumentTag(Document doc, int level) {
		super(doc);
		this.level = level;
	}

	@Override
	public int getNodeType() {
		return NodeType.STRUCTURED_DOCUMENT_TAG;
	}

	@Override
	public boolean accept(DocumentVisitor visitor) throws Exception {
		return visit(visitor, visitor.visitStructuredDocumentTagStart(this),
				() -> visitor.visitStructuredDocumentTagEnd(this));
	}

	XmlObject sdtPr(boolean create) {
		if (xml == null)
			xml = PoiXml.element("sdt");
		return create ? PoiXml.ensureFirst(xml, "sdtPr") : PoiXml.child(xml, "sdtPr");
	}

	public int getLevel() {
		return level;
	}

	public int getSdtType() {
		for (XmlObject o : PoiXml.children(sdtPr(false))) {
			String n = PoiXml.local(o);
			for (String[] t : TYPES)
				if (t[0].equals(n))
					return Integer.parseInt(t[1]);
		}
		return 11;
	}

	public String getTitle() {
		String v = PoiXml.val(sdtPr(false), "alias");
		return v == null ? "" : v;
	}

	public void setTitle(String value) {
		PoiXml.setAttr(PoiXml.ensure(sdtPr(true), "alias", null), "val", value);
	}

	private String lock() {
		return PoiXml.val(sdtPr(false), "lock");
	}

	/** The control cannot be deleted. */
	public boolean getLockContentControl() {
		String l = lock();
		return "sdtLocked".equals(l) || "sdtContentLocked".equals(l);
	}

	/** The content cannot be edited. */
	public boolean getLockContents() {
		String l = lock();
		return "contentLocked".equals(l) || "sdtContentLocked".equals(l);
	}

	public Font getContentsFont() {
		return new Font(new RunProps() {
			@Override
			public XmlObject rPr(boolean create) {
				return create ? PoiXml.ensureFirst(sdtPr(true), "rPr") : PoiXml.child(sdtPr(false), "rPr");
			}

			@Override
			public List<XmlObject> inherited() {
				return Collections.emptyList();
			}
		});
	}

	public SdtListItemCollection getListItems() {
		XmlObject list = PoiXml.child(sdtPr(false), "dropDownList");
		if (list == null)
			list = PoiXml.child(sdtPr(false), "comboBox");
		return new SdtListItemCollection(list);
	}

	public XmlMapping getXmlMapping() {
		return new XmlMapping(this);
	}
}
