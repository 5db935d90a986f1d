// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

import java.util.Arrays;
import java.util.List;
import org.w3c.dom.Element;

/** The character properties (a:rPr) set on a portion itself. */
class PortionFormat implements IPortionFormat {
    static final List<String> UNDERLINES = Arrays.asList("none", "words", "sng", "dbl", "heavy", "dotted",
            "dottedHeavy", "dash", "dashHeavy", "dashLong", "dashLongHeavy", "dotDash", "dotDashHeavy", "dotDotDash",
            "dotDotDashHeavy", "wavy", "wavyHeavy", "wavyDbl");
    static final List<String> STRIKES = Arrays.asList("noStrike", "sngStrike", "dblStrike");
    static final List<String> CAPS = Arrays.asList("none", "small", "all");

    final Portion portion;

    PortionFormat(Portion portion) {
        this.portion = portion;
    }

    /** The element at the path below a:rPr; made when create is set, else null when missing. */
    Element element(boolean create, String... path) {
        Element e = portion.rPrElement(create);
        List<String> order = Dom.RPR;
        for (String name : path) {
            if (e == null) {
                return null;
            }
            e = create ? Dom.ensure(e, name, order) : Dom.child(e, name);
            order = "ln".equals(name) ? Dom.LN : "effectLst".equals(name) ? Dom.EFFECTS : null;
        }
        return e;
    }

    @Override
    public IPortionFormatEffectiveData getEffective() {
        return new PortionData(portion);
    }

    @Override
    public IFillFormat getFillFormat() {
        return new Formats.FillFormat(this, Dom.RPR);
    }

    @Override
    public IFillFormat getUnderlineFillFormat() {
        return new Formats.FillFormat(this, null, "uFill");
    }

    @Override
    public ILineFormat getLineFormat() {
        return new Formats.LineFormat(this);
    }

    @Override
    public IEffectFormat getEffectFormat() {
        return new Effects.Format(this);
    }

    @Override
    public IColorFormat getHighlightColor() {
        return new Formats.ColorFormat(this, true, "highlight");
    }

    @Override
    public IFontData getSymbolFont() {
        String name = Dom.attr(element(false, "sym"), "typeface");
        return name == null ? null : new FontData(name);
    }

    @Override
    public void setLatinFont(IFontData font) {
        setFont("latin", font);
    }

    @Override
    public void setEastAsianFont(IFontData font) {
        setFont("ea", font);
    }

    @Override
    public void setComplexScriptFont(IFontData font) {
        setFont("cs", font);
    }

    @Override
    public void setSymbolFont(IFontData font) {
        setFont("sym", font);
    }

    private void setFont(String name, IFontData font) {
        if (font == null || font.getFontName() == null || font.getFontName().isEmpty()) {
            Dom.remove(element(true), name);
        } else {
            element(true, name).setAttribute("typeface", font.getFontName());
        }
    }

    /** NullableBool: 1 true, 0 false, -1 not defined. */
    @Override
    public void setFontBold(byte value) {
        Dom.set(element(true), "b", value < 0 ? null : value == 1 ? "1" : "0");
    }

    @Override
    public void setFontItalic(byte value) {
        Dom.set(element(true), "i", value < 0 ? null : value == 1 ? "1" : "0");
    }

    /** In points. */
    @Override
    public void setFontHeight(float value) {
        Dom.set(element(true), "sz", Float.isNaN(value) || value < 0 ? null : Math.round(value * 100));
    }

    /** In percent of the font height: 30 raises the text, -25 lowers it. */
    @Override
    public void setEscapement(float value) {
        Dom.set(element(true), "baseline", value == 0 ? null : Math.round(value * 1000));
    }

    /** In points. */
    @Override
    public void setSpacing(float value) {
        Dom.set(element(true), "spc", Math.round(value * 100));
    }

    @Override
    public void setFontUnderline(byte value) {
        Dom.set(element(true), "u", value < 0 || value >= UNDERLINES.size() ? null : UNDERLINES.get(value));
    }

    /** 1: the underline has its own fill (a:uFill); 0: it follows the text fill. */
    @Override
    public void setHardUnderlineFill(byte value) {
        Element rPr = element(true);
        if (value == 1) {
            Dom.remove(rPr, "uFillTx");
        } else if (value == 0) {
            Dom.remove(rPr, "uFill");
            Dom.ensure(rPr, "uFillTx", Dom.RPR);
        }
    }

    @Override
    public void setStrikethroughType(byte value) {
        Dom.set(element(true), "strike", value < 0 || value >= STRIKES.size() ? null : STRIKES.get(value));
    }

    @Override
    public void setTextCapType(byte value) {
        Dom.set(element(true), "cap", value < 0 || value >= CAPS.size() ? null : CAPS.get(value));
    }

    @Override
    public void setLanguageId(String value) {
        Dom.set(element(true), "lang", value == null ? null : value.replace('_', '-'));
    }

    @Override
    public void setHyperlinkClick(IHyperlink value) {
        if (portion.paragraph == null) {
            portion.pendingLink = value;
            return;
        }
        Element rPr = element(true);
        Dom.remove(rPr, "hlinkClick");
        if (value != null) {
            Hyperlink.write(value, Dom.ensure(rPr, "hlinkClick", Dom.RPR), portion.paragraph.sheet);
        }
    }
}
