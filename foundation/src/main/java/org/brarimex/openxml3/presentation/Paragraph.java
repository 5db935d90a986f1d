package org.brarimex.openxml3.presentation;

import java.util.ArrayList;
import java.util.List;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSheet;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.drawingml.x2006.main.CTRegularTextRun;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextField;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextLineBreak;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextParagraph;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextParagraphProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.STTextAlignType;
import org.openxmlformats.schemas.presentationml.x2006.main.CTPlaceholder;
import org.openxmlformats.schemas.presentationml.x2006.main.CTShape;
import org.openxmlformats.schemas.presentationml.x2006.main.STPlaceholderType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** A text paragraph (a:p); its portions are its runs, line breaks and fields in order. */
public class Paragraph {
    private final Slide slide;
    final XSLFTextParagraph poi;
    /**
     * Filled lazily and then cached. Only addPortion and clearPortions keep it in step with the
     * XML; other edits to the a:p are not reflected.
     */
    private List<Portion> portions;

    Paragraph(Slide slide, XSLFTextParagraph poi) {
        this.slide = slide;
        this.poi = poi;
    }

    public Slide getSlide() {
        return slide;
    }

    /**
     * Holds only a:r, a:br and a:fld children, in document order; a:pPr and a:endParaRPr are
     * skipped.
     */
    public List<Portion> getPortions() {
        if (portions == null) {
            portions = new ArrayList<Portion>();
            XmlCursor c = poi.getXmlObject().newCursor();
            if (c.toFirstChild()) {
                do {
                    XmlObject o = c.getObject();
                    if (o instanceof CTRegularTextRun || o instanceof CTTextLineBreak || o instanceof CTTextField) {
                        portions.add(new Portion(slide, this, o));
                    }
                } while (c.toNextSibling());
            }
            c.close();
        }
        return portions;
    }

    /** Takes every run, line break and field out of the paragraph; its properties stay. */
    public void clearPortions() {
        // Each portion keeps a standalone copy of its XML, so it stays usable after the paragraph
        // is emptied.
        for (Portion p : getPortions()) {
            p.detach();
        }
        portions.clear();
    }

    /** Adds the portion at the end of the paragraph (a copy of its XML; the portion then stands for it). */
    public void addPortion(Portion portion) {
        // The cache is loaded before inserting. If it were built afterwards it would already list
        // the new node, and the add below would list it twice.
        getPortions();
        CTTextParagraph ct = poi.getXmlObject();
        // a:endParaRPr must stay the last child of a:p, so the copy goes in before it, or at the
        // end when it is absent.
        Node before = ct.isSetEndParaRPr() ? ct.getEndParaRPr().getDomNode() : null;
        XmlCursor to;
        if (before != null) {
            to = XmlBeans.nodeToCursor(before);
        } else {
            to = ct.newCursor();
            to.toEndToken();
        }
        XmlCursor from = portion.node.newCursor();
        from.copyXml(to);
        from.close();
        to.close();
        // The copy is the sibling just before the insertion point. Text nodes such as whitespace
        // are stepped over back to the element.
        Node inserted = before != null ? before.getPreviousSibling() : ct.getDomNode().getLastChild();
        while (!(inserted instanceof Element)) {
            inserted = inserted.getPreviousSibling();
        }
        XmlCursor c = XmlBeans.nodeToCursor(inserted);
        // The portion now points at the copy inside this paragraph. Later setters change the
        // paragraph, not the old fragment.
        portion.node = c.getObject();
        c.close();
        portion.paragraph = this;
        getPortions().add(portion);
    }

    public void setAlignment(ParagraphAligmentEnum alignment) {
        pPr().setAlgn(STTextAlignType.Enum.forString(alignment.value()));
    }

    /** Sets the paragraph right to left. */
    public void setPprRtl() {
        pPr().setRtl(true);
    }

    /**
     * Created on demand: the first setter call adds a:pPr.
     */
    private CTTextParagraphProperties pPr() {
        CTTextParagraph ct = poi.getXmlObject();
        return ct.isSetPPr() ? ct.getPPr() : ct.addNewPPr();
    }

    /**
     * The paragraph of the placeholder this paragraph's shape takes its formats from (on the
     * slide's layout, or the master for a layout): the one of the same outline level, else the first,
     * and only when it has portions; null for shapes that are not placeholders.
     */
    public Paragraph getRelatedParagraph() {
        XSLFTextShape shape = poi.getParentShape();
        CTPlaceholder ph = placeholder(shape);
        // A slide looks at its layout; any other sheet looks at its master sheet.
        XSLFSheet template = shape.getSheet() instanceof XSLFSlide ? ((XSLFSlide) shape.getSheet()).getSlideLayout()
                : (XSLFSheet) shape.getSheet().getMasterSheet();
        if (ph == null || template == null) {
            return null;
        }
        for (XSLFShape s : template.getShapes()) {
            CTPlaceholder other = placeholder(s);
            // Title-like placeholders match by kind; body and object placeholders by index too.
            if (other != null && other.getType() == ph.getType() && (other.getIdx() == ph.getIdx()
                    || ph.getType() != STPlaceholderType.BODY && ph.getType() != STPlaceholderType.OBJ)) {
                List<XSLFTextParagraph> paragraphs = ((XSLFTextShape) s).getTextParagraphs();
                // Falls back to the first paragraph when none has the same indent level.
                XSLFTextParagraph related = paragraphs.isEmpty() ? null : paragraphs.get(0);
                for (XSLFTextParagraph candidate : paragraphs) {
                    if (candidate.getIndentLevel() == poi.getIndentLevel()) {
                        related = candidate;
                        break;
                    }
                }
                // Wrapped in a Slide over the template, so its portions resolve properties and
                // relationships there.
                Paragraph result = related == null ? null
                        : new Paragraph(new Slide(slide.presentation, template), related);
                // The first matching placeholder decides. If it has no portions the result is
                // null, and no other shape is tried.
                return result == null || result.getPortions().isEmpty() ? null : result;
            }
        }
        return null;
    }

    /**
     * Only text shapes backed by p:sp can be placeholders here; any other shape gives null.
     */
    private static CTPlaceholder placeholder(XSLFShape shape) {
        if (!(shape instanceof XSLFTextShape) || !(shape.getXmlObject() instanceof CTShape)) {
            return null;
        }
        CTShape sp = (CTShape) shape.getXmlObject();
        return sp.getNvSpPr().getNvPr().isSetPh() ? sp.getNvSpPr().getNvPr().getPh() : null;
    }
}
