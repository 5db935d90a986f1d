// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

import java.util.ArrayList;
import java.util.List;
import org.apache.poi.hslf.usermodel.HSLFGroupShape;
import org.apache.poi.hslf.usermodel.HSLFTable;
import org.apache.poi.hslf.usermodel.HSLFTextShape;
import org.apache.poi.sl.usermodel.Placeholder;
import org.apache.poi.sl.usermodel.SimpleShape;
import org.apache.poi.xslf.usermodel.XSLFGraphicFrame;
import org.apache.poi.xslf.usermodel.XSLFGroupShape;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** A shape of a sheet; its kind follows the POI shape (XSLF or HSLF) it stands on. */
class Shape implements IShape {
    final Sheet sheet;
    final org.apache.poi.sl.usermodel.Shape<?, ?> shape;

    Shape(Sheet sheet, org.apache.poi.sl.usermodel.Shape<?, ?> shape) {
        this.sheet = sheet;
        this.shape = shape;
    }

    static IShapeCollection collection(Sheet sheet, List<? extends org.apache.poi.sl.usermodel.Shape<?, ?>> poiShapes) {
        List<IShape> list = new ArrayList<IShape>();
        for (org.apache.poi.sl.usermodel.Shape<?, ?> s : poiShapes) {
            if (s instanceof HSLFGroupShape) {
                list.add(new Group(sheet, s, ((HSLFGroupShape) s).getShapes()));
            } else if (s instanceof HSLFTable) {
                list.add(new Table(sheet, (HSLFTable) s));
            } else if (s instanceof HSLFTextShape) {
                list.add(new AutoShape(sheet, s, HslfText.frame(sheet, (HSLFTextShape) s)));
            } else if (s instanceof XSLFGroupShape) {
                list.add(new Group(sheet, s, ((XSLFGroupShape) s).getShapes()));
            } else if (s instanceof XSLFTable) {
                list.add(new Table(sheet, (XSLFTable) s));
            } else if (s instanceof XSLFTextShape) {
                list.add(new AutoShape(sheet, s, null));
            } else if (s instanceof XSLFGraphicFrame && SmartArt.isSmartArt((XSLFGraphicFrame) s)) {
                list.add(new SmartArt(sheet, (XSLFGraphicFrame) s));
            } else {
                // Pictures, connectors, charts and other kinds all become a plain Shape here,
                // where Aspose Slides hands out its own types such as IPictureFrame and
                // IConnector.
                list.add(new Shape(sheet, s));
            }
        }
        return new Collection(list);
    }

    /** The p:cNvPr element in the non-visual properties of the shape; null for a .ppt shape. */
    private Element cNvPr() {
        return Dom.child(nvPr(), "cNvPr");
    }

    private Element nvPr() {
        if (!(shape instanceof XSLFShape)) {
            return null;
        }
        Element root = (Element) ((XSLFShape) shape).getXmlObject().getDomNode();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getLocalName().startsWith("nv")) {
                return (Element) n;
            }
        }
        return null;
    }

    @Override
    public boolean getHidden() {
        String hidden = Dom.attr(cNvPr(), "hidden");
        return "1".equals(hidden) || "true".equals(hidden);
    }

    @Override
    public String getAlternativeText() {
        String descr = Dom.attr(cNvPr(), "descr");
        return descr == null ? "" : descr;
    }

    @Override
    public void setAlternativeText(String value) {
        Element c = cNvPr();
        if (c != null) {
            Dom.set(c, "descr", value == null || value.isEmpty() ? null : value);
        }
    }

    /** A placeholder shape; on masters and layouts these hold the prompt texts. */
    @Override
    public boolean isTextHolder() {
        return getPlaceholder() != null;
    }

    private Element placeholder() {
        return Dom.child(Dom.child(nvPr(), "nvPr"), "ph");
    }

    @Override
    public IPlaceholder getPlaceholder() {
        final Element ph = placeholder();
        String type = ph == null ? null : Dom.attr(ph, "type") == null ? "obj" : Dom.attr(ph, "type");
        if (!(shape instanceof XSLFShape) && shape instanceof SimpleShape) {
            Placeholder p = ((SimpleShape<?, ?>) shape).getPlaceholder();
            type = p == null || p.ordinal() >= HSLF_PLACEHOLDERS.length ? null : HSLF_PLACEHOLDERS[p.ordinal()];
        }
        if (type == null) {
            return null;
        }
        final int index = PLACEHOLDER_TYPES.indexOf(type);
        return new IPlaceholder() {
            public byte getType() {
                return (byte) (index < 0 ? 1 : index);
            }
        };
    }

    /** The DrawingML kinds of POI's Placeholder values (NONE, TITLE, BODY, ...), in their order. */
    private static final String[] HSLF_PLACEHOLDERS = { null, "title", "body", "ctrTitle", "subTitle", "dt", "sldNum",
            "ftr", "hdr", "obj", "chart", "tbl", "clipArt", "dgm", "media", "sldImg", "pic", "obj", "title", "body" };

    /** The placeholder kinds in the order of their numbers (title 0, body 1, ... slide number 5 ...). */
    private static final List<String> PLACEHOLDER_TYPES = java.util.Arrays.asList("title", "body", "ctrTitle",
            "subTitle", "dt", "sldNum", "ftr", "hdr", "obj", "chart", "tbl", "clipArt", "dgm", "media", "sldImg", "pic");

    static ITextFrame textFrame(final Sheet sheet, final List<XSLFTextParagraph> paragraphs) {
        final List<IParagraph> list = new ArrayList<IParagraph>();
        for (XSLFTextParagraph p : paragraphs) {
            list.add(new Paragraph(sheet, p, p.getXmlObject()));
        }
        final IParagraphCollection collection = new ParagraphCollection(list);
        return new ITextFrame() {
            public IParagraphCollection getParagraphs() {
                return collection;
            }
        };
    }

    static class Collection extends NodeList<IShape> implements IShapeCollection {
        Collection(List<IShape> items) {
            super(items);
        }
    }

    static class ParagraphCollection extends NodeList<IParagraph> implements IParagraphCollection {
        ParagraphCollection(List<IParagraph> items) {
            super(items);
        }
    }

    static class AutoShape extends Shape implements IAutoShape {
        private ITextFrame textFrame;

        AutoShape(Sheet sheet, org.apache.poi.sl.usermodel.Shape<?, ?> shape, ITextFrame textFrame) {
            super(sheet, shape);
            this.textFrame = textFrame;
        }

        @Override
        public ITextFrame getTextFrame() {
            if (textFrame == null) {
                textFrame = textFrame(sheet, ((XSLFTextShape) shape).getTextParagraphs());
            }
            return textFrame;
        }
    }

    static class Group extends Shape implements IGroupShape {
        private final List<? extends org.apache.poi.sl.usermodel.Shape<?, ?>> children;
        private IShapeCollection shapes;

        Group(Sheet sheet, org.apache.poi.sl.usermodel.Shape<?, ?> shape,
                List<? extends org.apache.poi.sl.usermodel.Shape<?, ?>> children) {
            super(sheet, shape);
            this.children = children;
        }

        @Override
        public IShapeCollection getShapes() {
            if (shapes == null) {
                shapes = collection(sheet, children);
            }
            return shapes;
        }
    }
}
