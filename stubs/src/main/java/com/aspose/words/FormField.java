// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import org.apache.xmlbeans.XmlObject;

/** Form field data (w:ffData) of a legacy form field; it lives in the field's start. */
public class FormField extends SpecialChar {
	final FieldStart fieldStart;

	FormField(Document document, FieldStart fieldStart) {
		super(document, "");
		this.fieldStart = fieldStart;
	}

	@Override
	public int getNodeType() {
		return NodeType.FORM_FIELD;
	}

	@Override
	public boolean accept(DocumentVisitor visitor) throws Exception {
		return visitor.visitFormField(this) != VisitorAction.STOP;
	}

	private XmlObject ffData(boolean create) {
		XmlObject fldChar = PoiXml.child(fieldStart.xml, "fldChar");
		if (fldChar == null)
			return null;
		return create ? PoiXml.ensureFirst(fldChar, "ffData") : PoiXml.child(fldChar, "ffData");
	}

	private String get(String name) {
		String v = PoiXml.val(ffData(false), name);
		return v == null ? "" : v;
	}

	private void set(String name, String value) {
		XmlObject ff = ffData(true);
		XmlObject o = PoiXml.child(ff, name);
		if (o == null)
			o = PoiXml.appendNew(ff, PoiXml.W, name);
		PoiXml.setAttr(o, "type", "text");
		PoiXml.setAttr(o, "val", value);
	}

	public String getHelpText() {
		return get("helpText");
	}

	public void setHelpText(String value) {
		set("helpText", value);
	}

	public String getStatusText() {
		return get("statusText");
	}

	public void setStatusText(String value) {
		set("statusText", value);
	}
}
