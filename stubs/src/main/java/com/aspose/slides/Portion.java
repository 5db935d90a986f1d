// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

import java.util.UUID;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.drawingml.x2006.main.CTRegularTextRun;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextCharacterProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextField;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextLineBreak;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextParagraph;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A run of text: an a:r, a:br (text "\u000b") or a:fld element. A new portion lives in an XML
 * fragment of its own until it is added to a paragraph, which copies it into the paragraph.
 */
public class Portion implements IPortion {
    static final String LINE_BREAK = "\u000b";

    XmlObject node;
    Paragraph paragraph;
    /** A hyperlink set while the portion belongs to no paragraph, written when it is added to one. */
    IHyperlink pendingLink;
    private PortionFormat format;

    public Portion() {
        this("");
    }

    public Portion(String text) {
        CTRegularTextRun r = CTTextParagraph.Factory.newInstance().addNewR();
        r.setT(text);
        node = r;
    }

    public Portion(Portion source) {
        node = copy(source.node);
        pendingLink = source.pendingLink;
    }

    Portion(XmlObject node, Paragraph paragraph) {
        this.node = node;
        this.paragraph = paragraph;
    }

    private static XmlObject copy(XmlObject node) {
        CTTextParagraph holder = CTTextParagraph.Factory.newInstance();
        if (node instanceof CTTextLineBreak) {
            CTTextLineBreak br = holder.addNewBr();
            br.set(node);
            return br;
        }
        if (node instanceof CTTextField) {
            CTTextField fld = holder.addNewFld();
            fld.set(node);
            return fld;
        }
        CTRegularTextRun r = holder.addNewR();
        r.set(node);
        return r;
    }

    @Override
    public String getText() {
        if (node instanceof CTRegularTextRun) {
            return ((CTRegularTextRun) node).getT();
        }
        if (node instanceof CTTextField) {
            String t = ((CTTextField) node).getT();
            return t == null ? "" : t;
        }
        return LINE_BREAK;
    }

    @Override
    public void setText(String value) {
        if (node instanceof CTRegularTextRun) {
            ((CTRegularTextRun) node).setT(value);
        } else if (node instanceof CTTextField) {
            ((CTTextField) node).setT(value);
        } else if (!LINE_BREAK.equals(value) && !"\n".equals(value)) {
            CTRegularTextRun r = CTTextParagraph.Factory.newInstance().addNewR();
            if (rPr() != null) {
                r.setRPr(rPr());
            }
            r.setT(value);
            replace(r);
        }
    }

    @Override
    public IPortionFormat getPortionFormat() {
        if (format == null) {
            format = new PortionFormat(this);
        }
        return format;
    }

    @Override
    public IField getField() {
        if (!(node instanceof CTTextField)) {
            return null;
        }
        final FieldType type = new FieldType(((CTTextField) node).getType());
        return new IField() {
            public IFieldType getType() {
                return type;
            }
        };
    }

    @Override
    public void addField(IFieldType fieldType) {
        CTTextField fld = CTTextParagraph.Factory.newInstance().addNewFld();
        fld.setId("{" + UUID.randomUUID().toString().toUpperCase() + "}");
        fld.setType(fieldType.getInternalString());
        if (rPr() != null) {
            fld.setRPr(rPr());
        }
        fld.setT(getText());
        replace(fld);
    }

    /** The a:rPr of the run, or null. */
    CTTextCharacterProperties rPr() {
        if (node instanceof CTRegularTextRun) {
            return ((CTRegularTextRun) node).getRPr();
        }
        if (node instanceof CTTextField) {
            return ((CTTextField) node).getRPr();
        }
        return ((CTTextLineBreak) node).getRPr();
    }

    Element rPrElement(boolean create) {
        CTTextCharacterProperties rPr = rPr();
        if (rPr == null && create) {
            if (node instanceof CTRegularTextRun) {
                rPr = ((CTRegularTextRun) node).addNewRPr();
            } else if (node instanceof CTTextField) {
                rPr = ((CTTextField) node).addNewRPr();
            } else {
                rPr = ((CTTextLineBreak) node).addNewRPr();
            }
        }
        return rPr == null ? null : (Element) rPr.getDomNode();
    }

    /** Puts another element in the place of this portion's one. */
    private void replace(XmlObject other) {
        if (paragraph == null) {
            node = other;
            return;
        }
        XmlObject old = node;
        insertBefore(other, old.getDomNode());
        remove(old);
    }

    /** Copies this portion into the paragraph before the given portion (or at the end). */
    void attach(Paragraph target, Portion before) {
        XmlObject source = node;
        if (node instanceof CTRegularTextRun && (LINE_BREAK.equals(getText()) || "\n".equals(getText()))) {
            CTTextLineBreak br = CTTextParagraph.Factory.newInstance().addNewBr();
            if (rPr() != null) {
                br.setRPr(rPr());
            }
            source = br;
        }
        paragraph = target;
        Node beforeNode = before != null ? before.node.getDomNode()
                : (target.ct.isSetEndParaRPr() ? target.ct.getEndParaRPr().getDomNode() : null);
        insertBefore(source, beforeNode);
        if (pendingLink != null) {
            IHyperlink link = pendingLink;
            pendingLink = null;
            getPortionFormat().setHyperlinkClick(link);
        }
    }

    private void insertBefore(XmlObject source, Node beforeNode) {
        XmlCursor to;
        if (beforeNode != null) {
            to = XmlBeans.nodeToCursor(beforeNode);
        } else {
            to = paragraph.ct.newCursor();
            to.toEndToken();
        }
        XmlCursor from = source.newCursor();
        from.copyXml(to);
        from.close();
        to.close();
        Node parent = paragraph.ct.getDomNode();
        Node inserted = beforeNode != null ? beforeNode.getPreviousSibling() : parent.getLastChild();
        while (!(inserted instanceof Element)) {
            inserted = inserted.getPreviousSibling();
        }
        XmlCursor c = XmlBeans.nodeToCursor(inserted);
        node = c.getObject();
        c.close();
    }

    /** Takes the portion out of its paragraph; it keeps a copy of its XML. */
    void detach() {
        XmlObject old = node;
        node = copy(old);
        remove(old);
        paragraph = null;
    }

    private static void remove(XmlObject old) {
        XmlCursor c = old.newCursor();
        c.removeXml();
        c.close();
    }
}
