// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.hslf.usermodel.HSLFHyperlink;
import org.apache.poi.hslf.usermodel.HSLFSlide;
import org.apache.poi.hslf.usermodel.HSLFTextParagraph;
import org.apache.poi.hslf.usermodel.HSLFTextRun;
import org.apache.poi.hslf.usermodel.HSLFTextShape;
import org.apache.poi.sl.draw.DrawPaint;
import org.apache.poi.sl.usermodel.PaintStyle;
import org.apache.poi.sl.usermodel.TextParagraph.TextAlign;
import org.apache.poi.sl.usermodel.TextRun.TextCap;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.drawingml.x2006.main.CTRegularTextRun;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextCharacterProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextField;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextLineBreak;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextParagraph;
import org.openxmlformats.schemas.drawingml.x2006.main.STTextCapsType;
import org.openxmlformats.schemas.drawingml.x2006.main.STTextStrikeType;
import org.openxmlformats.schemas.drawingml.x2006.main.STTextUnderlineType;
import org.w3c.dom.Element;

/**
 * The text of a .ppt text shape. Each POI paragraph is given as a DrawingML paragraph whose runs
 * carry the format they show (worked out by HSLF); when the presentation is saved, a shape whose
 * paragraphs changed gets its text written anew from them, keeping each paragraph's level, bullet
 * and alignment.
 */
class HslfText {
    private static final String[] ALIGNS = { "l", "ctr", "r", "just" };

    private final Sheet sheet;
    private final HSLFTextShape shape;
    private final List<Paragraph> paragraphs = new ArrayList<Paragraph>();
    private final List<String> original = new ArrayList<String>();

    private HslfText(Sheet sheet, HSLFTextShape shape) {
        this.sheet = sheet;
        this.shape = shape;
        for (HSLFTextParagraph p : shape.getTextParagraphs()) {
            CTTextParagraph ct = CTTextParagraph.Factory.newInstance();
            for (HSLFTextRun r : p.getTextRuns()) {
                String[] parts = r.getRawText().replace("\r", "").replace("\n", "").split(Portion.LINE_BREAK, -1);
                for (int i = 0; i < parts.length; i++) {
                    if (i > 0) {
                        read(ct.addNewBr().addNewRPr(), r);
                    }
                    if (!parts[i].isEmpty()) {
                        CTRegularTextRun run = ct.addNewR();
                        read(run.addNewRPr(), r);
                        run.setT(parts[i]);
                    }
                }
            }
            paragraphs.add(new Paragraph(sheet, null, ct));
            original.add(ct.xmlText());
        }
    }

    static ITextFrame frame(Sheet sheet, HSLFTextShape shape) {
        final HslfText text = new HslfText(sheet, shape);
        sheet.presentation.beforeSave.add(text::store);
        final IParagraphCollection collection = new Shape.ParagraphCollection(new ArrayList<IParagraph>(text.paragraphs));
        return () -> collection;
    }

    /** Writes the format an HSLF run shows into DrawingML character properties. */
    private void read(CTTextCharacterProperties rPr, HSLFTextRun r) {
        rPr.setB(r.isBold());
        rPr.setI(r.isItalic());
        rPr.setU(r.isUnderlined() ? STTextUnderlineType.SNG : STTextUnderlineType.NONE);
        rPr.setStrike(r.isStrikethrough() ? STTextStrikeType.SNG_STRIKE : STTextStrikeType.NO_STRIKE);
        rPr.setCap(r.getTextCap() == TextCap.ALL ? STTextCapsType.ALL
                : r.getTextCap() == TextCap.SMALL ? STTextCapsType.SMALL : STTextCapsType.NONE);
        if (r.getFontSize() != null) {
            rPr.setSz((int) Math.round(r.getFontSize() * 100));
        }
        if (r.getSuperscript() != 0) {
            rPr.setBaseline(r.getSuperscript() * 1000);
        }
        PaintStyle paint = r.getFontColor();
        if (paint instanceof PaintStyle.SolidPaint) {
            Color color = DrawPaint.applyColorTransform(((PaintStyle.SolidPaint) paint).getSolidColor());
            Dom.setColor(Dom.ensure((Element) rPr.getDomNode(), "solidFill", Dom.RPR), color);
        }
        if (r.getFontFamily() != null) {
            rPr.addNewLatin().setTypeface(r.getFontFamily());
        }
        HSLFHyperlink link = r.getHyperlink();
        if (link != null && link.getAddress() != null && link.getType() != HyperlinkType.DOCUMENT) {
            IHyperlink value = new Hyperlink(link.getAddress());
            if (link.getType() == HyperlinkType.FILE) {
                value = new Hyperlink(value, null, null, false, false, false) {
                    @Override
                    public int getActionType() {
                        return 10;
                    }
                };
            }
            rPr.addNewHlinkClick().setId(sheet.presentation.hslfLink(value));
        }
    }

    /** Writes the text anew when a paragraph changed. */
    private void store() {
        boolean changed = false;
        for (int i = 0; i < paragraphs.size(); i++) {
            changed |= !paragraphs.get(i).ct.xmlText().equals(original.get(i));
        }
        if (!changed) {
            return;
        }
        List<HSLFTextParagraph> old = shape.getTextParagraphs();
        int[] levels = new int[paragraphs.size()];
        boolean[] bullets = new boolean[paragraphs.size()];
        TextAlign[] aligns = new TextAlign[paragraphs.size()];
        for (int i = 0; i < paragraphs.size() && i < old.size(); i++) {
            levels[i] = old.get(i).getIndentLevel();
            bullets[i] = old.get(i).isBullet();
            aligns[i] = old.get(i).getTextAlign();
        }
        shape.setText("");
        for (int i = 0; i < paragraphs.size(); i++) {
            CTTextParagraph ct = paragraphs.get(i).ct;
            boolean first = true;
            XmlCursor c = ct.newCursor();
            if (c.toFirstChild()) {
                do {
                    XmlObject o = c.getObject();
                    String text = o instanceof CTRegularTextRun ? ((CTRegularTextRun) o).getT()
                            : o instanceof CTTextField ? ((CTTextField) o).getT()
                            : o instanceof CTTextLineBreak ? Portion.LINE_BREAK : null;
                    if (text != null) {
                        HSLFTextRun run = shape.appendText(text, i > 0 && first);
                        first = false;
                        write(run, rPrElement(o));
                    }
                } while (c.toNextSibling());
            }
            c.close();
            if (first) {
                shape.appendText("", i > 0);
            }
            HSLFTextParagraph p = shape.getTextParagraphs().get(i);
            p.setIndentLevel(levels[i]);
            p.setBullet(bullets[i]);
            String algn = ct.isSetPPr() ? Dom.attr((Element) ct.getPPr().getDomNode(), "algn") : null;
            int index = algn == null ? -1 : java.util.Arrays.asList(ALIGNS).indexOf(algn);
            TextAlign align = index >= 0 ? TextAlign.values()[index] : aligns[i];
            if (align != null) {
                p.setTextAlign(align);
            }
        }
    }

    private static Element rPrElement(XmlObject run) {
        CTTextCharacterProperties rPr = run instanceof CTRegularTextRun ? ((CTRegularTextRun) run).getRPr()
                : run instanceof CTTextField ? ((CTTextField) run).getRPr() : ((CTTextLineBreak) run).getRPr();
        return rPr == null ? null : (Element) rPr.getDomNode();
    }

    /** Sets on an HSLF run the format held by DrawingML character properties. */
    private void write(HSLFTextRun run, Element rPr) {
        if (rPr == null) {
            return;
        }
        String v;
        if ((v = Dom.attr(rPr, "b")) != null) {
            run.setBold("1".equals(v) || "true".equals(v));
        }
        if ((v = Dom.attr(rPr, "i")) != null) {
            run.setItalic("1".equals(v) || "true".equals(v));
        }
        if ((v = Dom.attr(rPr, "u")) != null) {
            run.setUnderlined(!"none".equals(v));
        }
        if ((v = Dom.attr(rPr, "strike")) != null) {
            run.setStrikethrough(!"noStrike".equals(v));
        }
        if (Dom.attr(rPr, "sz") != null) {
            run.setFontSize(Dom.num(rPr, "sz", 1800) / 100.0);
        }
        if (Dom.attr(rPr, "baseline") != null) {
            run.setSuperscript((int) (Dom.num(rPr, "baseline", 0) / 1000));
        }
        Color color = Dom.color(Dom.child(rPr, "solidFill"));
        if (color != null) {
            run.setFontColor(color);
        }
        String font = Dom.attr(Dom.child(rPr, "latin"), "typeface");
        if (font != null && !font.isEmpty() && !font.startsWith("+")) {
            run.setFontFamily(font);
        }
        Element click = Dom.child(rPr, "hlinkClick");
        IHyperlink link = click == null ? null : sheet.presentation.hslfLinks.get(click.getAttributeNS(Dom.R, "id"));
        if (link != null) {
            HSLFHyperlink h = run.createHyperlink();
            switch (link.getActionType()) {
            case 2:
                h.linkToFirstSlide();
                break;
            case 3:
                h.linkToPreviousSlide();
                break;
            case 4:
                h.linkToNextSlide();
                break;
            case 5:
                h.linkToLastSlide();
                break;
            case 8:
                h.linkToSlide((HSLFSlide) ((Sheet) link.getTargetSlide()).sheet);
                break;
            default:
                h.linkToUrl(link.getExternalUrl());
            }
        }
    }
}
