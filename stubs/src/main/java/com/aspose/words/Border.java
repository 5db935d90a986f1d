// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import java.awt.Color;
import java.util.List;

import org.apache.xmlbeans.XmlObject;

/** One border line: a w:bdr of a run or a side of w:tcBorders. */
public class Border {
	private final RunProps owner;
	private final String name;
	private final List<String> order;

	Border(RunProps owner, String name, List<String> order) {
		this.owner = owner;
		this.name = name;
		this.order = order;
	}

	private XmlObject get() {
		return PoiXml.child(owner.rPr(false), name);
	}

	/** The border element; one made here starts as no line, as w:val must be there. */
	private XmlObject make() {
		XmlObject b = PoiXml.ensure(owner.rPr(true), name, order);
		if (PoiXml.attr(b, "val") == null)
			PoiXml.setAttr(b, "val", "nil");
		return b;
	}

	private double num(String attr, double scale) {
		String v = PoiXml.attr(get(), attr);
		return v == null ? 0 : Double.parseDouble(v) / scale;
	}

	public void clearFormatting() {
		XmlObject b = get();
		if (b != null)
			PoiXml.remove(b);
	}

	public Color getColor() {
		return Font.color(PoiXml.attr(get(), "color"));
	}

	public void setColor(Color color) {
		PoiXml.setAttr(make(), "color", Font.hex(color));
	}

	/** Distance from the text in points. */
	public double getDistanceFromText() {
		return num("space", 1);
	}

	public void setDistanceFromText(double value) {
		PoiXml.setAttr(make(), "space", String.valueOf(Math.round(value)));
	}

	public int getLineStyle() {
		String v = PoiXml.attr(get(), "val");
		return v == null || "nil".equals(v) || "none".equals(v) ? LineStyle.NONE : Math.max(LineStyle.NAMES.indexOf(v), LineStyle.SINGLE);
	}

	public void setLineStyle(int value) {
		String v = value >= 0 && value < LineStyle.NAMES.size() ? LineStyle.NAMES.get(value) : null;
		PoiXml.setAttr(make(), "val", v == null ? "single" : v);
	}

	/** Line width in points (w:sz holds eighths of a point). */
	public double getLineWidth() {
		return num("sz", 8);
	}

	public void setLineWidth(double value) {
		PoiXml.setAttr(make(), "sz", String.valueOf(Math.round(value * 8)));
	}

	public boolean getShadow() {
		String v = PoiXml.attr(get(), "shadow");
		return v != null && (v.equals("1") || v.equals("true") || v.equals("on"));
	}

	public void setShadow(boolean value) {
		PoiXml.setAttr(make(), "shadow", value ? "1" : null);
	}
}
