// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

import java.util.ArrayList;
import java.util.List;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.drawingml.x2006.main.CTRegularTextRun;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextField;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextLineBreak;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextParagraph;
import org.w3c.dom.Element;

/** An a:p paragraph; its portions are its a:r, a:br and a:fld children, in order. */
class Paragraph implements IParagraph {
    final Sheet sheet;
    /** The POI paragraph, for the formats inherited from the shape and masters; null in smart art. */
    final XSLFTextParagraph poi;
    final CTTextParagraph ct;
    private PortionCollection portions;

    Paragraph(Sheet sheet, XSLFTextParagraph poi, CTTextParagraph ct) {
        this.sheet = sheet;
        this.poi = poi;
        this.ct = ct;
    }

    @Override
    public IPortionCollection getPortions() {
        if (portions == null) {
            List<IPortion> list = new ArrayList<IPortion>();
            XmlCursor c = ct.newCursor();
            if (c.toFirstChild()) {
                do {
                    XmlObject o = c.getObject();
                    if (o instanceof CTRegularTextRun || o instanceof CTTextLineBreak || o instanceof CTTextField) {
                        list.add(new Portion(o, this));
                    }
                } while (c.toNextSibling());
            }
            c.close();
            portions = new PortionCollection(this, list);
        }
        return portions;
    }

    @Override
    public String getText() {
        StringBuilder sb = new StringBuilder();
        for (IPortion p : getPortions()) {
            sb.append(p.getText());
        }
        return sb.toString();
    }

    @Override
    public IPresentation getPresentation() {
        return sheet.presentation;
    }

    /**
     * Each call returns a new format object that writes straight into a:pPr and supports only
     * alignment and right-to-left. The Aspose.Slides paragraph format also covers bullets, depth,
     * indents and line spacing.
     */
    @Override
    public IParagraphFormat getParagraphFormat() {
        return new IParagraphFormat() {
            /** 0 left, 1 centre, 2 right, 3 justify, 4 justify low, 5 distributed. */
            public void setAlignment(int value) {
                String[] names = { "l", "ctr", "r", "just", "justLow", "dist" };
                Dom.set(pPr(), "algn", value >= 0 && value < names.length ? names[value] : null);
            }

            public void setRightToLeft(byte value) {
                Dom.set(pPr(), "rtl", value < 0 ? null : value == 1 ? "1" : "0");
            }
        };
    }

    private Element pPr() {
        return (Element) (ct.isSetPPr() ? ct.getPPr() : ct.addNewPPr()).getDomNode();
    }

    static class PortionCollection extends NodeList<IPortion> implements IPortionCollection {
        private final Paragraph paragraph;

        PortionCollection(Paragraph paragraph, List<IPortion> items) {
            super(items);
            this.paragraph = paragraph;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public void add(IPortion value) {
            insert(items.size(), value);
        }

        @Override
        public void insert(int index, IPortion value) {
            Portion portion = (Portion) value;
            Portion before = index < items.size() ? (Portion) items.get(index) : null;
            portion.attach(paragraph, before);
            items.add(index, portion);
        }

        @Override
        public void removeAt(int index) {
            ((Portion) items.remove(index)).detach();
        }

        @Override
        public void clear() {
            for (IPortion p : items) {
                ((Portion) p).detach();
            }
            items.clear();
        }
    }
}
