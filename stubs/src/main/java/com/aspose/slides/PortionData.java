// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

import java.awt.Color;
import org.apache.poi.common.usermodel.fonts.FontGroup;
import org.apache.poi.sl.draw.DrawPaint;
import org.apache.poi.sl.usermodel.PaintStyle;
import org.apache.poi.sl.usermodel.TextRun;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextRun;
import org.apache.xmlbeans.XmlObject;
import org.w3c.dom.Element;

/**
 * The format a portion shows: what its a:rPr sets, else what it inherits from the paragraph, shape,
 * layout, master and theme (worked out by POI's XSLFTextRun).
 */
class PortionData implements IPortionFormatEffectiveData {
    private final Portion portion;
    private final Element rPr;
    /** POI's view of the run, or null for a portion outside a paragraph with inherited formats. */
    private final XSLFTextRun poi;

    PortionData(Portion portion) {
        this.portion = portion;
        this.rPr = portion.rPrElement(false);
        this.poi = portion.paragraph == null || portion.paragraph.poi == null ? null
                : new PoiRun(portion.node, portion.paragraph.poi);
    }

    /** Lets the stand-in make POI's view of any run element of a paragraph. */
    private static class PoiRun extends XSLFTextRun {
        PoiRun(XmlObject r, XSLFTextParagraph p) {
            super(r, p);
        }
    }

    private Boolean flag(String name) {
        String v = Dom.attr(rPr, name);
        return v == null ? null : "1".equals(v) || "true".equals(v);
    }

    @Override
    public boolean getFontBold() {
        Boolean direct = flag("b");
        return direct != null ? direct : poi != null && poi.isBold();
    }

    @Override
    public boolean getFontItalic() {
        Boolean direct = flag("i");
        return direct != null ? direct : poi != null && poi.isItalic();
    }

    /** In points; 18 when nothing sets it, as in PowerPoint. */
    @Override
    public float getFontHeight() {
        if (Dom.attr(rPr, "sz") != null) {
            return Dom.num(rPr, "sz", 1800) / 100f;
        }
        Double size = poi == null ? null : poi.getFontSize();
        return size == null ? 18f : size.floatValue();
    }

    @Override
    public float getEscapement() {
        // Reads only the portion's own a:rPr and gives 0 when it sets no baseline, while Aspose
        // Slides' effective data also takes a value inherited from the paragraph, shape, layout,
        // master and theme.
        return Dom.num(rPr, "baseline", 0) / 1000f;
    }

    @Override
    public byte getStrikethroughType() {
        String v = Dom.attr(rPr, "strike");
        if (v != null) {
            return (byte) PortionFormat.STRIKES.indexOf(v);
        }
        return (byte) (poi != null && poi.isStrikethrough() ? 1 : 0);
    }

    @Override
    public byte getTextCapType() {
        String v = Dom.attr(rPr, "cap");
        if (v != null) {
            return (byte) PortionFormat.CAPS.indexOf(v);
        }
        TextRun.TextCap cap = poi == null ? null : poi.getTextCap();
        return (byte) (cap == TextRun.TextCap.SMALL ? 1 : cap == TextRun.TextCap.ALL ? 2 : 0);
    }

    /** In points. */
    @Override
    public float getSpacing() {
        if (Dom.attr(rPr, "spc") != null) {
            return Dom.num(rPr, "spc", 0) / 100f;
        }
        return poi == null ? 0f : (float) poi.getCharacterSpacing();
    }

    private IFontData font(String element, FontGroup group) {
        String name = poi == null ? null : poi.getFontFamily(group);
        if (name == null) {
            name = Dom.attr(Dom.child(rPr, element), "typeface");
        }
        return name == null ? null : new FontData(name);
    }

    @Override
    public IFontData getLatinFont() {
        IFontData font = font("latin", FontGroup.LATIN);
        if (font == null) {
            // Without POI's view (SmartArt text, a portion of no paragraph) it is the theme's minor font.
            String name = portion.paragraph == null || portion.paragraph.poi == null ? "+mn-lt"
                    : portion.paragraph.poi.getDefaultFontFamily();
            font = new FontData(name);
        }
        return font;
    }

    @Override
    public IFontData getEastAsianFont() {
        return font("ea", FontGroup.EAST_ASIAN);
    }

    @Override
    public IFontData getComplexScriptFont() {
        return font("cs", FontGroup.COMPLEX_SCRIPT);
    }

    @Override
    public IFillFormatEffectiveData getFillFormat() {
        if (Dom.child(rPr, Dom.FILLS) != null || poi == null) {
            return new Formats.FillData(rPr, (byte) 1);
        }
        Color color = color(poi.getFontColor());
        return new Formats.FillData(color == null ? Color.BLACK : color);
    }

    @Override
    public Color getHighlightColor() {
        Element highlight = Dom.child(rPr, "highlight");
        Color color = highlight != null ? Dom.color(highlight) : poi == null ? null : color(poi.getHighlightColor());
        return color == null ? new Color(0, 0, 0, 0) : color;
    }

    private static Color color(PaintStyle paint) {
        if (paint instanceof PaintStyle.SolidPaint) {
            return DrawPaint.applyColorTransform(((PaintStyle.SolidPaint) paint).getSolidColor());
        }
        return null;
    }

    /** 0 none, 2 single, 3 double ...; -1 when nothing sets it. */
    @Override
    public byte getFontUnderline() {
        String v = Dom.attr(rPr, "u");
        if (v != null) {
            return (byte) PortionFormat.UNDERLINES.indexOf(v);
        }
        return (byte) (poi == null ? -1 : poi.isUnderlined() ? 2 : 0);
    }

    @Override
    public IFillFormatEffectiveData getUnderlineFillFormat() {
        return new Formats.FillData(Dom.child(rPr, "uFill"), (byte) -1);
    }

    @Override
    public IHyperlink getHyperlinkClick() {
        if (portion.paragraph == null) {
            return portion.pendingLink;
        }
        Element link = Dom.child(rPr, "hlinkClick");
        return link == null ? null : Hyperlink.read(link, portion.paragraph.sheet);
    }

    @Override
    public IEffectFormatEffectiveData getEffectFormat() {
        return new Effects.Data(Dom.child(rPr, "effectLst"));
    }

    @Override
    public ILineFormatEffectiveData getLineFormat() {
        return new Formats.LineData(Dom.child(rPr, "ln"));
    }
}
