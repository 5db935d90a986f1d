// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;

import org.apache.xmlbeans.XmlObject;

/** The w:shd of a run, paragraph or cell. */
public class Shading {
	static final List<String> TEXTURES = Arrays.asList("clear", "solid", "pct5", "pct10", "pct20", "pct25", "pct30",
			"pct40", "pct50", "pct60", "pct70", "pct75", "pct80", "pct90", "horzStripe", "vertStripe",
			"reverseDiagStripe", "diagStripe", "horzCross", "diagCross", "thinHorzStripe", "thinVertStripe",
			"thinReverseDiagStripe", "thinDiagStripe", "thinHorzCross", "thinDiagCross");
	private final RunProps owner;
	private final List<String> order;

	Shading(RunProps owner, List<String> order) {
		this.owner = owner;
		this.order = order;
	}

	private XmlObject get() {
		return PoiXml.child(owner.rPr(false), "shd");
	}

	private XmlObject make() {
		XmlObject shd = PoiXml.ensure(owner.rPr(true), "shd", order);
		if (PoiXml.attr(shd, "val") == null)
			PoiXml.setAttr(shd, "val", "clear");
		return shd;
	}

	public Color getBackgroundPatternColor() {
		return Font.color(PoiXml.attr(get(), "fill"));
	}

	public void setBackgroundPatternColor(Color color) {
		PoiXml.setAttr(make(), "fill", Font.hex(color));
	}

	public Color getForegroundPatternColor() {
		return Font.color(PoiXml.attr(get(), "color"));
	}

	public void setForegroundPatternColor(Color color) {
		PoiXml.setAttr(make(), "color", Font.hex(color));
	}

	public int getTexture() {
		return Math.max(0, TEXTURES.indexOf(PoiXml.attr(get(), "val")));
	}

	public void setTexture(int value) {
		PoiXml.setAttr(make(), "val", value >= 0 && value < TEXTURES.size() ? TEXTURES.get(value) : "clear");
	}
}
