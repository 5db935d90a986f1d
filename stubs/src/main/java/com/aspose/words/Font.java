// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.apache.xmlbeans.XmlObject;

/** Character formatting read from and written to the w:rPr of a run, a style or a builder. */
public class Font {
	private static final List<String> O = PoiXml.RPR_ORDER;
	private final RunProps owner;

	Font(RunProps owner) {
		this.owner = owner;
	}

	private List<XmlObject> chain() {
		List<XmlObject> l = new ArrayList<>();
		XmlObject d = owner.rPr(false);
		if (d != null)
			l.add(d);
		l.addAll(owner.inherited());
		return l;
	}

	private XmlObject prop(String name) {
		for (XmlObject rPr : chain()) {
			XmlObject o = PoiXml.child(rPr, name);
			if (o != null)
				return o;
		}
		return null;
	}

	private String attr(String name, String attr) {
		for (XmlObject rPr : chain()) {
			String v = PoiXml.attr(PoiXml.child(rPr, name), attr);
			if (v != null)
				return v;
		}
		return null;
	}

	private boolean on(String name) {
		XmlObject o = prop(name);
		if (o == null)
			return false;
		String v = PoiXml.attr(o, "val");
		return v == null || !(v.equals("0") || v.equals("false") || v.equals("off"));
	}

	private void on(String name, boolean value) {
		PoiXml.onOff(owner.rPr(true), name, O, value);
	}

	private XmlObject direct(String name) {
		return PoiXml.ensure(owner.rPr(true), name, O);
	}

	private double num(String name, String attr, double dflt, double scale) {
		String v = attr(name, attr);
		try {
			return v == null ? dflt : Double.parseDouble(v) / scale;
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	private void setNum(String name, String attr, double value, double scale) {
		PoiXml.setAttr(direct(name), attr, String.valueOf(Math.round(value * scale)));
	}

	/** Drops the direct formatting. */
	public void clearFormatting() {
		// Only the revision-mark children (ins, del, moveFrom, moveTo, rPrChange) are removed, so
		// bold, size, colour and other direct properties stay; in Aspose, clearFormatting resets
		// all font formatting to its defaults.
		XmlObject rPr = owner.rPr(false);
		if (rPr != null)
			PoiXml.removeChildren(rPr, "ins", "del", "moveFrom", "moveTo", "rPrChange");
	}

	public boolean getAllCaps() { return on("caps"); }
	public void setAllCaps(boolean v) { on("caps", v); }
	public boolean getBidi() { return on("rtl"); }
	public void setBidi(boolean v) { on("rtl", v); }
	public boolean getBold() { return on("b"); }
	public void setBold(boolean v) { on("b", v); }
	public boolean getBoldBi() { return on("bCs"); }
	public void setBoldBi(boolean v) { on("bCs", v); }
	public boolean getComplexScript() { return on("cs"); }
	public void setComplexScript(boolean v) { on("cs", v); }
	public boolean getDoubleStrikeThrough() { return on("dstrike"); }
	public void setDoubleStrikeThrough(boolean v) { on("dstrike", v); }
	public boolean getEmboss() { return on("emboss"); }
	public void setEmboss(boolean v) { on("emboss", v); }
	public boolean getEngrave() { return on("imprint"); }
	public void setEngrave(boolean v) { on("imprint", v); }
	public boolean getHidden() { return on("vanish"); }
	public void setHidden(boolean v) { on("vanish", v); }
	public boolean getItalic() { return on("i"); }
	public void setItalic(boolean v) { on("i", v); }
	public boolean getItalicBi() { return on("iCs"); }
	public void setItalicBi(boolean v) { on("iCs", v); }
	public boolean getNoProofing() { return on("noProof"); }
	public void setNoProofing(boolean v) { on("noProof", v); }
	public boolean getOutline() { return on("outline"); }
	public void setOutline(boolean v) { on("outline", v); }
	public boolean getShadow() { return on("shadow"); }
	public void setShadow(boolean v) { on("shadow", v); }
	public boolean getSmallCaps() { return on("smallCaps"); }
	public void setSmallCaps(boolean v) { on("smallCaps", v); }
	public boolean getStrikeThrough() { return on("strike"); }
	public void setStrikeThrough(boolean v) { on("strike", v); }

	public boolean getSubscript() { return "subscript".equals(attr("vertAlign", "val")); }
	public boolean getSuperscript() { return "superscript".equals(attr("vertAlign", "val")); }

	public void setSubscript(boolean v) {
		if (v || getSubscript())
			PoiXml.set(owner.rPr(true), "vertAlign", O, v ? "subscript" : "baseline");
	}

	public void setSuperscript(boolean v) {
		if (v || getSuperscript())
			PoiXml.set(owner.rPr(true), "vertAlign", O, v ? "superscript" : "baseline");
	}

	/** Size in points (w:sz holds half points); 10 when nothing sets it. */
	public double getSize() { return num("sz", "val", 10, 2); }
	public void setSize(double v) { setNum("sz", "val", v, 2); }
	public double getSizeBi() { return num("szCs", "val", 10, 2); }
	public void setSizeBi(double v) { setNum("szCs", "val", v, 2); }
	/** Kerning threshold in points. */
	public double getKerning() { return num("kern", "val", 0, 2); }
	public void setKerning(double v) { setNum("kern", "val", v, 2); }
	/** Raise or lower in points. */
	public double getPosition() { return num("position", "val", 0, 2); }
	public void setPosition(double v) { setNum("position", "val", v, 2); }
	/** Character spacing in points (w:spacing holds twips). */
	public double getSpacing() { return num("spacing", "val", 0, 20); }
	public void setSpacing(double v) { setNum("spacing", "val", v, 20); }
	/** Horizontal scaling in percent. */
	public int getScaling() { return (int) num("w", "val", 100, 1); }
	public void setScaling(int v) { setNum("w", "val", v, 1); }

	public String getName() { return getNameAscii(); }

	public void setName(String v) {
		setFontName("ascii", "asciiTheme", v);
		setFontName("hAnsi", "hAnsiTheme", v);
		setFontName("eastAsia", "eastAsiaTheme", v);
		setFontName("cs", "cstheme", v);
	}

	/** A name set directly replaces a theme font reference, which Word would otherwise prefer. */
	private void setFontName(String attr, String themeAttr, String v) {
		XmlObject f = direct("rFonts");
		PoiXml.setAttr(f, themeAttr, null);
		PoiXml.setAttr(f, attr, v);
	}

	public String getNameAscii() { return fontName("ascii", "asciiTheme"); }
	public void setNameAscii(String v) { setFontName("ascii", "asciiTheme", v); }
	public String getNameBi() { return fontName("cs", "cstheme"); }
	public void setNameBi(String v) { setFontName("cs", "cstheme", v); }
	public String getNameFarEast() { return fontName("eastAsia", "eastAsiaTheme"); }
	public void setNameFarEast(String v) { setFontName("eastAsia", "eastAsiaTheme", v); }
	public String getNameOther() { return fontName("hAnsi", "hAnsiTheme"); }
	public void setNameOther(String v) { setFontName("hAnsi", "hAnsiTheme", v); }

	private String fontName(String attr, String themeAttr) {
		for (XmlObject rPr : chain()) {
			XmlObject f = PoiXml.child(rPr, "rFonts");
			String theme = PoiXml.attr(f, themeAttr);
			Document d = document();
			if (theme != null && d != null && d.themeFonts.containsKey(theme))
				return d.themeFonts.get(theme);
			String v = PoiXml.attr(f, attr);
			if (v != null)
				return v;
		}
		return "Times New Roman";
	}

	private Document document() {
		return owner instanceof Node ? ((Node) owner).document
				: owner instanceof DocumentBuilder ? ((DocumentBuilder) owner).getDocument()
						: owner instanceof Style ? ((Style) owner).document : null;
	}

	/** Colour of the text; transparent black for automatic. */
	public Color getColor() { return color(attr("color", "val")); }
	public void setColor(Color v) { PoiXml.set(owner.rPr(true), "color", O, hex(v)); }
	public Color getUnderlineColor() { return color(attr("u", "color")); }
	public void setUnderlineColor(Color v) {
		XmlObject u = direct("u");
		if (PoiXml.attr(u, "val") == null)
			PoiXml.setAttr(u, "val", "none");
		PoiXml.setAttr(u, "color", hex(v));
	}

	public Color getHighlightColor() {
		String v = attr("highlight", "val");
		int i = v == null ? -1 : java.util.Arrays.asList(HIGHLIGHTS).indexOf(v);
		return i < 0 ? new Color(0, 0, 0, 0) : new Color(HIGHLIGHT_RGB[i]);
	}

	public void setHighlightColor(Color v) {
		String name = null;
		if (v != null && v.getAlpha() != 0) {
			int best = Integer.MAX_VALUE;
			for (int i = 0; i < HIGHLIGHTS.length; i++) {
				Color c = new Color(HIGHLIGHT_RGB[i]);
				int d = Math.abs(c.getRed() - v.getRed()) + Math.abs(c.getGreen() - v.getGreen())
						+ Math.abs(c.getBlue() - v.getBlue());
				if (d < best) {
					best = d;
					name = HIGHLIGHTS[i];
				}
			}
		}
		PoiXml.set(owner.rPr(true), "highlight", O, name);
	}

	private static final String[] HIGHLIGHTS = { "black", "blue", "cyan", "green", "magenta", "red", "yellow",
			"white", "darkBlue", "darkCyan", "darkGreen", "darkMagenta", "darkRed", "darkYellow", "darkGray",
			"lightGray" };
	private static final int[] HIGHLIGHT_RGB = { 0x000000, 0x0000FF, 0x00FFFF, 0x00FF00, 0xFF00FF, 0xFF0000,
			0xFFFF00, 0xFFFFFF, 0x000080, 0x008080, 0x008000, 0x800080, 0x800000, 0x808000, 0x808080, 0xC0C0C0 };

	static Color color(String hex) {
		if (hex == null || hex.equalsIgnoreCase("auto") || hex.length() != 6)
			return new Color(0, 0, 0, 0);
		try {
			return new Color(Integer.parseInt(hex, 16));
		} catch (NumberFormatException e) {
			return new Color(0, 0, 0, 0);
		}
	}

	static String hex(Color c) {
		return c == null || c.getAlpha() == 0 ? "auto" : String.format("%06X", c.getRGB() & 0xFFFFFF);
	}

	/** Underline type (see Underline); 0 for none. */
	public int getUnderline() {
		String v = attr("u", "val");
		int i = v == null ? 0 : Underline.NAMES.indexOf(v);
		return Math.max(i, 0);
	}

	public void setUnderline(int v) {
		PoiXml.setAttr(direct("u"), "val", v >= 0 && v < Underline.NAMES.size() ? Underline.NAMES.get(v) : "single");
	}

	/** Locale ids; 1033 (1025 for right-to-left text) when nothing sets them, as in Word. */
	public int getLocaleId() { return lang("val", 1033); }
	public void setLocaleId(int v) { PoiXml.setAttr(direct("lang"), "val", Lcid.tag(v)); }
	public int getLocaleIdBi() { return lang("bidi", 1025); }
	public void setLocaleIdBi(int v) { PoiXml.setAttr(direct("lang"), "bidi", Lcid.tag(v)); }
	public int getLocaleIdFarEast() { return lang("eastAsia", 1033); }
	public void setLocaleIdFarEast(int v) { PoiXml.setAttr(direct("lang"), "eastAsia", Lcid.tag(v)); }

	private int lang(String attr, int dflt) {
		int id = Lcid.of(attr("lang", attr));
		return id == 0 ? dflt : id;
	}

	public Border getBorder() {
		return new Border(owner, "bdr", O);
	}

	public Shading getShading() {
		return new Shading(owner, O);
	}

	/** The character style of the text; the default character style when it has none. */
	public Style getStyle() {
		Document d = document();
		if (d == null)
			return null;
		Style s = d.getStyles().byId(attr("rStyle", "val"));
		return s != null ? s : d.getStyles().defaultCharacter;
	}

	public String getStyleName() {
		Style s = getStyle();
		return s == null ? "Default Paragraph Font" : s.getName();
	}

	public void setStyleName(String name) {
		Document d = document();
		setStyle(d == null ? null : d.getStyles().get(name));
	}

	/** Applies a character style; the default one is applied by naming none. */
	public void setStyle(Style style) {
		boolean none = style == null || style.getType() != 2 || "1".equals(PoiXml.attr(style.xml, "default"));
		PoiXml.set(owner.rPr(true), "rStyle", O, none ? null : style.id);
	}

}
