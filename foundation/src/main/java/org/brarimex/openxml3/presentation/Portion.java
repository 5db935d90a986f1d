/*
 * Wraps one run-level element of a DrawingML paragraph and reads and writes its character
 * properties. Each getter looks first at the portion's own a:rPr. While the portion belongs to a
 * paragraph, a getter then asks a POI XSLFTextRun built over the same node for inherited values,
 * and otherwise falls back to a fixed default. Property setters create the a:rPr when it is
 * missing and write to it, mostly through XMLBeans. Underline colour, shadow and reflection are
 * edited through the DOM, so element order inside a:rPr and a:effectLst is kept by hand here.
 * Hyperlinks add relationships to the slide's package part.
 */
package org.brarimex.openxml3.presentation;

import java.awt.Color;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import org.apache.poi.common.usermodel.fonts.FontGroup;
import org.apache.poi.ooxml.util.POIXMLUnits;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.apache.poi.sl.draw.DrawPaint;
import org.apache.poi.sl.usermodel.PaintStyle;
import org.apache.poi.sl.usermodel.TextRun;
import org.apache.poi.xslf.usermodel.XSLFRelation;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextRun;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.brarimex.foundation.locale.Locale;
import org.openxmlformats.schemas.drawingml.x2006.main.CTEffectList;
import org.openxmlformats.schemas.drawingml.x2006.main.CTHyperlink;
import org.openxmlformats.schemas.drawingml.x2006.main.CTOuterShadowEffect;
import org.openxmlformats.schemas.drawingml.x2006.main.CTRegularTextRun;
import org.openxmlformats.schemas.drawingml.x2006.main.CTSRgbColor;
import org.openxmlformats.schemas.drawingml.x2006.main.CTSolidColorFillProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextCharacterProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextField;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextFont;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextLineBreak;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextParagraph;
import org.openxmlformats.schemas.drawingml.x2006.main.STTextCapsType;
import org.openxmlformats.schemas.drawingml.x2006.main.STTextStrikeType;
import org.openxmlformats.schemas.drawingml.x2006.main.STTextUnderlineType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A run of text of a paragraph: a text run (a:r), a line break (a:br, text "\n") or a field
 * (a:fld). The getters give what the portion shows, its own properties else those it inherits; a
 * portion made here lives in an XML fragment of its own until {@link Paragraph#addPortion} copies it
 * into a paragraph.
 */
public class Portion {
    /**
     * PORTION builds an a:r with empty text and BREAKPORTION an a:br; neither makes a field, which
     * only comes from an existing paragraph.
     */
    public enum PortionType {
        PORTION, BREAKPORTION
    }

    /**
     * The position in this list is the underline type number Underline carries, so the order must
     * stay as it is: 0 is "none", 2 is "sng", 17 is "wavyDbl".
     */
    static final List<String> UNDERLINES = Arrays.asList("none", "words", "sng", "dbl", "heavy", "dotted",
            "dottedHeavy", "dash", "dashHeavy", "dashLong", "dashLongHeavy", "dotDash", "dotDashHeavy", "dotDotDash",
            "dotDotDashHeavy", "wavy", "wavyHeavy", "wavyDbl");
    /**
     * Namespace given to the DrawingML elements created through the DOM in the underline and
     * shadow code.
     */
    private static final String A = "http://schemas.openxmlformats.org/drawingml/2006/main";

    private final Slide slide;
    /**
     * Null while the portion is detached; poi() and getFontName use it to reach inherited formats.
     */
    Paragraph paragraph;
    /**
     * The a:r, a:br or a:fld element itself; detach and Paragraph.addPortion replace it with
     * another element, so it must not be cached elsewhere.
     */
    XmlObject node;

    public Portion(Slide slide, PortionType type) {
        this.slide = slide;
        // The throwaway holder paragraph gives the new element a parent, so a cursor over it can
        // later copy just this element into a paragraph.
        CTTextParagraph holder = CTTextParagraph.Factory.newInstance();
        if (type == PortionType.BREAKPORTION) {
            node = holder.addNewBr();
        } else {
            // The run gets a t element at once, so getText on a new text portion gives "".
            node = holder.addNewR();
            ((CTRegularTextRun) node).setT("");
        }
    }

    /**
     * Used by Paragraph.getPortions for elements already in the paragraph; the node is live, so
     * setters change the document directly.
     */
    Portion(Slide slide, Paragraph paragraph, XmlObject node) {
        this.slide = slide;
        this.paragraph = paragraph;
        this.node = node;
    }

    /** Lets POI work out the inherited properties of any run element of a paragraph. */
    private static class PoiRun extends XSLFTextRun {
        PoiRun(XmlObject r, XSLFTextParagraph p) {
            super(r, p);
        }
    }

    /**
     * Null once detached, and each getter then skips inherited values, using only its own a:rPr or
     * a fixed default. A new POI run is made on each call, so nothing is cached between reads.
     */
    private XSLFTextRun poi() {
        return paragraph == null ? null : new PoiRun(node, paragraph.poi);
    }

    /**
     * With create false, returns null when the element has no a:rPr, which every getter tests;
     * with create true, adds an empty one. Any node that is neither a run nor a field is taken as
     * a line break.
     */
    private CTTextCharacterProperties rPr(boolean create) {
        CTTextCharacterProperties rPr;
        if (node instanceof CTRegularTextRun) {
            CTRegularTextRun r = (CTRegularTextRun) node;
            rPr = r.isSetRPr() || !create ? r.getRPr() : r.addNewRPr();
        } else if (node instanceof CTTextField) {
            CTTextField f = (CTTextField) node;
            rPr = f.isSetRPr() || !create ? f.getRPr() : f.addNewRPr();
        } else {
            CTTextLineBreak b = (CTTextLineBreak) node;
            rPr = b.isSetRPr() || !create ? b.getRPr() : b.addNewRPr();
        }
        return rPr;
    }

    /** Takes the portion out of its paragraph; it keeps a copy of its XML. */
    void detach() {
        XmlObject old = node;
        // The copy is made first, into a fresh holder and as the same element kind, so the Portion
        // keeps its content after the original is removed from the paragraph.
        CTTextParagraph holder = CTTextParagraph.Factory.newInstance();
        XmlObject copy = old instanceof CTTextField ? holder.addNewFld()
                : old instanceof CTTextLineBreak ? holder.addNewBr() : holder.addNewR();
        copy.set(old);
        node = copy;
        paragraph = null;
        // Removes the old element from the paragraph; Paragraph.clearPortions clears its own list
        // afterwards.
        XmlCursor c = old.newCursor();
        c.removeXml();
        c.close();
    }

    /** The field type (e.g. "slidenum") of a field portion, else null. */
    public String getType() {
        return node instanceof CTTextField ? ((CTTextField) node).getType() : null;
    }

    /**
     * Line breaks have no text element, so they report "\n"; a field without text gives "" rather
     * than null.
     */
    public String getText() {
        if (node instanceof CTRegularTextRun) {
            return ((CTRegularTextRun) node).getT();
        }
        if (node instanceof CTTextField) {
            String t = ((CTTextField) node).getT();
            return t == null ? "" : t;
        }
        return "\n";
    }

    /**
     * Does nothing on a line break.
     */
    public void setText(String text) {
        if (node instanceof CTRegularTextRun) {
            ((CTRegularTextRun) node).setT(text);
        } else if (node instanceof CTTextField) {
            ((CTTextField) node).setT(text);
        }
    }

    /** In points. */
    public int getFontHeight() {
        CTTextCharacterProperties rPr = rPr(false);
        if (rPr != null && rPr.isSetSz()) {
            // a:rPr sz is in hundredths of a point: 2400 gives 24, and 1850 gives 18.5, rounded to
            // 19.
            return Math.round(rPr.getSz() / 100f);
        }
        XSLFTextRun poi = poi();
        Double size = poi == null ? null : poi.getFontSize();
        // POI's size covers inherited values; 18 is used when neither source gives one, as for a
        // detached portion without sz.
        return size == null ? 18 : (int) Math.round(size);
    }

    public void setFontHeight(int points) {
        // 12 points is stored as 1200.
        rPr(true).setSz(points * 100);
    }

    public Color getFontColor() {
        CTTextCharacterProperties rPr = rPr(false);
        // When attached, the colour comes only from POI, which resolves own and inherited fills
        // and applies colour transforms; a paint that is not solid, such as a gradient, gives
        // black.
        XSLFTextRun poi = poi();
        if (poi != null) {
            PaintStyle paint = poi.getFontColor();
            if (paint instanceof PaintStyle.SolidPaint) {
                return DrawPaint.applyColorTransform(((PaintStyle.SolidPaint) paint).getSolidColor());
            }
        } else if (rPr != null && rPr.isSetSolidFill() && rPr.getSolidFill().isSetSrgbClr()) {
            // Detached portions read their own sRGB bytes; & 0xFF turns signed bytes into 0–255,
            // so byte -1 becomes 255. Scheme colours and other fills give black.
            byte[] rgb = rPr.getSolidFill().getSrgbClr().getVal();
            return new Color(rgb[0] & 0xFF, rgb[1] & 0xFF, rgb[2] & 0xFF);
        }
        return Color.BLACK;
    }

    public void setFontColor(Color color) {
        // The other fill kinds are removed so that the solid fill is the only one left on the run.
        CTTextCharacterProperties rPr = rPr(true);
        if (rPr.isSetNoFill()) {
            rPr.unsetNoFill();
        }
        if (rPr.isSetGradFill()) {
            rPr.unsetGradFill();
        }
        if (rPr.isSetPattFill()) {
            rPr.unsetPattFill();
        }
        rPr.setSolidFill(solid(color));
    }

    private static CTSolidColorFillProperties solid(Color color) {
        CTSolidColorFillProperties fill = CTSolidColorFillProperties.Factory.newInstance();
        CTSRgbColor rgb = fill.addNewSrgbClr();
        rgb.setVal(new byte[] { (byte) color.getRed(), (byte) color.getGreen(), (byte) color.getBlue() });
        // Opaque colours get no alpha element; otherwise alpha is in thousandths of a percent, so
        // alpha 128 gives round(128 × 100000 / 255) = 50196.
        if (color.getAlpha() < 255) {
            rgb.addNewAlpha().setVal(Math.round(color.getAlpha() * 100000 / 255f));
        }
        return fill;
    }

    /** The Latin font. */
    public String getFontName() {
        // Lookup order: the Latin font POI resolves, then the own a:latin typeface, then the
        // paragraph's default font; null when all three give nothing.
        XSLFTextRun poi = poi();
        String name = poi == null ? null : poi.getFontFamily(FontGroup.LATIN);
        CTTextCharacterProperties rPr = rPr(false);
        if (name == null && rPr != null && rPr.isSetLatin()) {
            name = rPr.getLatin().getTypeface();
        }
        if (name == null && paragraph != null) {
            name = paragraph.poi.getDefaultFontFamily();
        }
        return name;
    }

    /** Sets the Latin and East Asian font. */
    public void setFontName(String name) {
        // The same typeface goes into both a:latin and a:ea; a:cs is left as it is.
        CTTextCharacterProperties rPr = rPr(true);
        CTTextFont font = CTTextFont.Factory.newInstance();
        font.setTypeface(name);
        rPr.setLatin(font);
        rPr.setEa(font);
    }

    public boolean isBold() {
        // An own explicit value wins even when false, so it overrides an inherited bold; without
        // one, POI's inherited value is used, and false when detached. isItalic works the same
        // way.
        CTTextCharacterProperties rPr = rPr(false);
        if (rPr != null && rPr.isSetB()) {
            return rPr.getB();
        }
        XSLFTextRun poi = poi();
        return poi != null && poi.isBold();
    }

    public void setBold(boolean bold) {
        rPr(true).setB(bold);
    }

    public boolean isItalic() {
        CTTextCharacterProperties rPr = rPr(false);
        if (rPr != null && rPr.isSetI()) {
            return rPr.getI();
        }
        XSLFTextRun poi = poi();
        return poi != null && poi.isItalic();
    }

    public void setItalic(boolean italic) {
        rPr(true).setI(italic);
    }

    public boolean isStrike() {
        CTTextCharacterProperties rPr = rPr(false);
        if (rPr != null && rPr.isSetStrike()) {
            // Only single strike counts; a double strike set on the portion reads as false here.
            return rPr.getStrike() == STTextStrikeType.SNG_STRIKE;
        }
        XSLFTextRun poi = poi();
        return poi != null && poi.isStrikethrough();
    }

    public void setStrike(boolean strike) {
        // Strike is one attribute, so setStrike(false) writes noStrike over a double strike too.
        rPr(true).setStrike(strike ? STTextStrikeType.SNG_STRIKE : STTextStrikeType.NO_STRIKE);
    }

    public boolean isDoubleStrike() {
        CTTextCharacterProperties rPr = rPr(false);
        // Reads only the portion's own a:rPr; a double strike inherited from a layout or master is
        // not seen.
        return rPr != null && rPr.isSetStrike() && rPr.getStrike() == STTextStrikeType.DBL_STRIKE;
    }

    public void setDoubleStrike(boolean doubleStrike) {
        // setDoubleStrike(false) likewise clears a single strike.
        rPr(true).setStrike(doubleStrike ? STTextStrikeType.DBL_STRIKE : STTextStrikeType.NO_STRIKE);
    }

    private TextRun.TextCap cap() {
        CTTextCharacterProperties rPr = rPr(false);
        if (rPr != null && rPr.isSetCap()) {
            // An own cap value wins and maps one to one; without it POI's inherited value is used,
            // and NONE when detached.
            return rPr.getCap() == STTextCapsType.ALL ? TextRun.TextCap.ALL
                    : rPr.getCap() == STTextCapsType.SMALL ? TextRun.TextCap.SMALL : TextRun.TextCap.NONE;
        }
        XSLFTextRun poi = poi();
        return poi == null ? TextRun.TextCap.NONE : poi.getTextCap();
    }

    public boolean isAllCaps() {
        return cap() == TextRun.TextCap.ALL;
    }

    public void setAllCaps(boolean allCaps) {
        // Cap is one attribute: setAllCaps(false) also removes small caps, and setSmallCaps(false)
        // removes all caps.
        rPr(true).setCap(allCaps ? STTextCapsType.ALL : STTextCapsType.NONE);
    }

    public boolean isSmallCaps() {
        return cap() == TextRun.TextCap.SMALL;
    }

    public void setSmallCaps(boolean smallCaps) {
        rPr(true).setCap(smallCaps ? STTextCapsType.SMALL : STTextCapsType.NONE);
    }

    /** The baseline shift in percent of the font height (30 superscript, -25 subscript). */
    public short getEscapement() {
        CTTextCharacterProperties rPr = rPr(false);
        // parsePercent gives thousandths of a percent: a baseline of 30% gives 30000, then 30; the
        // integer division drops any fraction.
        return rPr != null && rPr.isSetBaseline() ? (short) (POIXMLUnits.parsePercent(rPr.xgetBaseline()) / 1000) : 0;
    }

    public void setEscapement(short percent) {
        // 30 is stored as 30000, -25 as -25000.
        rPr(true).setBaseline(percent * 1000);
    }

    public void setLanguage(Locale locale) {
        // Writes the locale code as the run's lang attribute.
        rPr(true).setLang(locale.getCode());
    }

    public Underline getUnderline() {
        CTTextCharacterProperties rPr = rPr(false);
        int type;
        if (rPr != null && rPr.isSetU()) {
            // The type is the position of the underline value in UNDERLINES, so "dbl" gives 3.
            type = UNDERLINES.indexOf(rPr.getU().toString());
        } else {
            XSLFTextRun poi = poi();
            // POI only reports whether the run is underlined, so any inherited underline reads as
            // 2 ("sng"); 0 when detached or not underlined.
            type = poi != null && poi.isUnderlined() ? 2 : 0;
        }
        Color color = Color.BLACK;
        // child returns null for a null parent, so the chain yields null at the first missing
        // level; the colour comes only from the own a:uFill sRGB colour, otherwise black.
        Element rgb = child(child(child(rPr == null ? null : (Element) rPr.getDomNode(), "uFill"), "solidFill"), "srgbClr");
        if (rgb != null) {
            // The hex value is parsed as one number: "FF0000" gives 0xFF0000, which is red.
            color = new Color(Integer.parseInt(rgb.getAttribute("val"), 16));
        }
        return new Underline(type, color);
    }

    public void setUnderline(Underline underline) {
        CTTextCharacterProperties rPr = rPr(true);
        int type = underline.getType();
        // Types outside 0..17 are written as "none".
        rPr.setU(STTextUnderlineType.Enum.forString(UNDERLINES.get(type >= 0 && type < UNDERLINES.size() ? type : 0)));
        // A colour is written only for an underline type above 0 with a non-null colour; otherwise
        // any existing a:uFill stays as it is.
        if (type > 0 && underline.getColor() != null) {
            // a:uFillTx and a:uFill are alternatives, so the follow-text setting is removed before
            // the explicit fill is added.
            if (rPr.isSetUFillTx()) {
                rPr.unsetUFillTx();
            }
            Element e = (Element) rPr.getDomNode();
            Element old = child(e, "uFill");
            if (old != null) {
                e.removeChild(old);
            }
            // a:uFill comes after the underline line and before the fonts, links and extensions.
            Node before = child(e, "latin");
            // before becomes the first of these children that is present; if none is, insertBefore
            // with null appends a:uFill at the end.
            for (String name : new String[] { "ea", "cs", "sym", "hlinkClick", "hlinkMouseOver", "rtl", "extLst" }) {
                before = before != null ? before : child(e, name);
            }
            Element uFill = e.getOwnerDocument().createElementNS(A, "a:uFill");
            e.insertBefore(uFill, before);
            Element fill = e.getOwnerDocument().createElementNS(A, "a:solidFill");
            Element rgb = e.getOwnerDocument().createElementNS(A, "a:srgbClr");
            Color color = underline.getColor();
            // The colour is written as six upper-case hex digits, so red is "FF0000"; its alpha is
            // not written.
            rgb.setAttribute("val", String.format("%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue()));
            fill.appendChild(rgb);
            uFill.appendChild(fill);
        }
    }

    /**
     * Matches by local name only, ignoring the namespace, and returns the first match; null for a
     * null parent or no match, which lets calls be chained.
     */
    private static Element child(Element parent, String name) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    public Link getLink() {
        CTTextCharacterProperties rPr = rPr(false);
        // Only the click link is read; a:hlinkMouseOver is ignored.
        if (rPr == null || !rPr.isSetHlinkClick()) {
            return null;
        }
        CTHyperlink h = rPr.getHlinkClick();
        Link link = new Link();
        link.setAction(h.getAction());
        link.setTooltip(h.getTooltip());
        String id = h.getId();
        // The r:id is looked up among the relationships of the slide's part; with no id, target
        // and mode are both "" rather than null.
        PackageRelationship rel = id == null || id.isEmpty() ? null : part().getRelationship(id);
        link.setTarget(rel == null ? "" : rel.getTargetURI().toString());
        link.setTargetMode(rel == null ? "" : rel.getTargetMode() == TargetMode.EXTERNAL ? "External" : "Internal");
        return link;
    }

    /** Sets the click hyperlink, adding its relationship to the slide. */
    public void setLink(Link link) {
        CTTextCharacterProperties rPr = rPr(true);
        if (rPr.isSetHlinkClick()) {
            rPr.unsetHlinkClick();
        }
        CTHyperlink h = rPr.addNewHlinkClick();
        String target = link.getTarget();
        String id = "";
        // With no target the link is written with an empty r:id, as for action-only links such as
        // a jump to the next slide.
        if (target != null && !target.isEmpty()) {
            // The mode test ignores case; any other mode, or none, is treated as internal.
            if ("External".equalsIgnoreCase(link.getTargetMode())) {
                id = part().addExternalRelationship(target, XSLFRelation.HYPERLINK.getRelation()).getId();
            } else {
                String action = link.getAction();
                // Slide jump actions get a slide-type relationship; other internal targets get a
                // hyperlink-type one.
                String type = action != null && action.startsWith("ppaction://hlinksldjump")
                        ? XSLFRelation.SLIDE.getRelation() : XSLFRelation.HYPERLINK.getRelation();
                id = part().addRelationship(URI.create(target), TargetMode.INTERNAL, type).getId();
            }
        }
        h.setId(id);
        // An empty action or tooltip is left out rather than written as an empty attribute.
        if (link.getAction() != null && !link.getAction().isEmpty()) {
            h.setAction(link.getAction());
        }
        if (link.getTooltip() != null && !link.getTooltip().isEmpty()) {
            h.setTooltip(link.getTooltip());
        }
    }

    /**
     * Relationships live on the slide's package part, so a portion's link ids are resolved only
     * against its own slide.
     */
    private PackagePart part() {
        return slide.sheet.getPackagePart();
    }

    public Shadow getShadow() {
        CTTextCharacterProperties rPr = rPr(false);
        // Only an outer shadow is read; an inner or preset shadow alone gives null.
        if (rPr == null || !rPr.isSetEffectLst() || !rPr.getEffectLst().isSetOuterShdw()) {
            return null;
        }
        // Values are kept as the raw attribute strings, null where an attribute is absent, so
        // setShadow can write them back unchanged.
        Element e = (Element) rPr.getEffectLst().getOuterShdw().getDomNode();
        Shadow shadow = new Shadow();
        shadow.setDist(attr(e, "dist"));
        shadow.setDir(attr(e, "dir"));
        shadow.setAlgn(attr(e, "algn"));
        shadow.setRotWithShape(attr(e, "rotWithShape"));
        shadow.setBlurRad(attr(e, "blurRad"));
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                String value = attr((Element) n, "val");
                // Each of the three colour kinds fills its own field; any other child is skipped.
                switch (n.getLocalName()) {
                case "srgbClr":
                    shadow.setSrgbClr(value);
                    break;
                case "schemeClr":
                    shadow.setSchemeClr(value);
                    break;
                case "prstClr":
                    shadow.setPrstClr(value);
                    break;
                default:
                    continue;
                }
                // An alpha inside any colour sets the one shared alpha field, so the last one seen
                // wins.
                for (Node a = n.getFirstChild(); a != null; a = a.getNextSibling()) {
                    if (a instanceof Element && "alpha".equals(a.getLocalName())) {
                        shadow.setAlpha(attr((Element) a, "val"));
                    }
                }
            }
        }
        return shadow;
    }

    public void setShadow(Shadow shadow) {
        // Creates a:rPr and a:effectLst when missing; an existing outer shadow is replaced, not
        // merged.
        CTEffectList list = effects();
        if (list.isSetOuterShdw()) {
            list.unsetOuterShdw();
        }
        CTOuterShadowEffect outer = list.addNewOuterShdw();
        Element e = (Element) outer.getDomNode();
        set(e, "blurRad", shadow.getBlurRad());
        set(e, "dist", shadow.getDist());
        set(e, "dir", shadow.getDir());
        set(e, "algn", shadow.getAlgn());
        set(e, "rotWithShape", shadow.getRotWithShape());
        // Only one colour is written, chosen in the order sRGB, scheme, preset; with none, the
        // shadow has no colour child and alpha is not written.
        String name = shadow.getSrgbClr() != null ? "srgbClr" : shadow.getSchemeClr() != null ? "schemeClr"
                : shadow.getPrstClr() != null ? "prstClr" : null;
        if (name != null) {
            Element color = e.getOwnerDocument().createElementNS(A, "a:" + name);
            color.setAttribute("val", shadow.getSrgbClr() != null ? shadow.getSrgbClr()
                    : shadow.getSchemeClr() != null ? shadow.getSchemeClr() : shadow.getPrstClr());
            if (shadow.getAlpha() != null) {
                Element alpha = e.getOwnerDocument().createElementNS(A, "a:alpha");
                alpha.setAttribute("val", shadow.getAlpha());
                color.appendChild(alpha);
            }
            e.appendChild(color);
        }
    }

    public Reflection getReflection() {
        Element e = reflectionElement();
        if (e == null) {
            return null;
        }
        // a:reflection has attributes only.
        StringBuilder xml = new StringBuilder("<a:reflection xmlns:a=\"" + A + "\"");
        // The namespace is declared on the element, so the string parses on its own and
        // setReflection can read it back.
        for (int i = 0; i < e.getAttributes().getLength(); i++) {
            Node attribute = e.getAttributes().item(i);
            xml.append(' ').append(attribute.getNodeName()).append("=\"").append(attribute.getNodeValue()).append('"');
        }
        Reflection reflection = new Reflection();
        reflection.setXmlString(xml.append("/>").toString());
        return reflection;
    }

    /** Puts the a:reflection element held by the reflection into the portion's effects. */
    public void setReflection(Reflection reflection) {
        // Any old reflection is removed before the new string is parsed; a string that is not
        // well-formed XML then raises IllegalArgumentException with no reflection left.
        CTEffectList list = effects();
        Element old = reflectionElement();
        if (old != null) {
            old.getParentNode().removeChild(old);
        }
        XmlObject parsed;
        try {
            parsed = XmlObject.Factory.parse(reflection.getXmlString());
        } catch (XmlException e) {
            throw new IllegalArgumentException(e);
        }
        XmlCursor from = parsed.newCursor();
        // Moves from the document start to the parsed root element, so only that element is
        // copied.
        from.toFirstChild();
        Element softEdge = null;
        // a:reflection comes before a:softEdge in an effect list, so the copy goes before a
        // softEdge when there is one, and otherwise at the end of the list.
        for (Node n = list.getDomNode().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "softEdge".equals(n.getLocalName())) {
                softEdge = (Element) n;
            }
        }
        XmlCursor to;
        if (softEdge != null) {
            to = XmlBeans.nodeToCursor(softEdge);
        } else {
            to = list.newCursor();
            to.toEndToken();
        }
        from.copyXml(to);
        from.close();
        to.close();
    }

    /**
     * Returns the first a:reflection in the own effect list; null when there is no a:rPr or effect
     * list, and it never creates either.
     */
    private Element reflectionElement() {
        CTTextCharacterProperties rPr = rPr(false);
        if (rPr == null || !rPr.isSetEffectLst()) {
            return null;
        }
        for (Node n = rPr.getEffectLst().getDomNode().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "reflection".equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    private CTEffectList effects() {
        CTTextCharacterProperties rPr = rPr(true);
        return rPr.isSetEffectLst() ? rPr.getEffectLst() : rPr.addNewEffectLst();
    }

    /**
     * Null rather than "" for an absent attribute, so callers can tell missing from empty.
     */
    private static String attr(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    /**
     * Null values leave the attribute off; because setShadow starts from a new element, omitted
     * values are not carried over from the old shadow.
     */
    private static void set(Element e, String name, String value) {
        if (value != null) {
            e.setAttribute(name, value);
        }
    }
}
