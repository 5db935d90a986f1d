// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.xslf.usermodel.XSLFGraphicFrame;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextBody;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextParagraph;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A SmartArt diagram. Its nodes are the points of the diagram's data part (dgm:pt of type node or
 * asst) with their text (dgm:t); the texts are put back into the data part when the presentation is
 * saved.
 */
class SmartArt extends Shape implements ISmartArt {
    private static final String DIAGRAM = "http://schemas.openxmlformats.org/drawingml/2006/diagram";
    private ISmartArtNodeCollection nodes;
    private final Map<Element, CTTextBody> texts = new LinkedHashMap<Element, CTTextBody>();

    SmartArt(Sheet sheet, XSLFGraphicFrame frame) {
        super(sheet, frame);
    }

    static boolean isSmartArt(XSLFGraphicFrame frame) {
        return relIds(frame) != null;
    }

    private static Element relIds(XSLFGraphicFrame frame) {
        NodeList list = ((Element) frame.getXmlObject().getDomNode()).getElementsByTagNameNS(DIAGRAM, "relIds");
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    @Override
    public ISmartArtNodeCollection getAllNodes() {
        if (nodes == null) {
            List<ISmartArtNode> list = new ArrayList<ISmartArtNode>();
            String dm = relIds((XSLFGraphicFrame) shape).getAttributeNS(Dom.R, "dm");
            POIXMLDocumentPart part = dm.isEmpty() ? null : ((org.apache.poi.xslf.usermodel.XSLFSheet) sheet.sheet).getRelationById(dm);
            if (part != null) {
                final PackagePart data = part.getPackagePart();
                final XmlObject doc;
                try (InputStream in = data.getInputStream()) {
                    doc = XmlObject.Factory.parse(in);
                } catch (IOException | XmlException e) {
                    throw new RuntimeException(e);
                }
                sheet.presentation.beforeSave.add(new Runnable() {
                    public void run() {
                        for (Map.Entry<Element, CTTextBody> text : texts.entrySet()) {
                            XmlCursor to = XmlBeans.nodeToCursor(text.getKey());
                            to.removeXmlContents();
                            to.toEndToken();
                            XmlCursor from = text.getValue().newCursor();
                            from.copyXmlContents(to);
                            from.close();
                            to.close();
                        }
                        try (OutputStream out = data.getOutputStream()) {
                            doc.save(out);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
                NodeList points = ((org.w3c.dom.Document) doc.getDomNode()).getElementsByTagNameNS(DIAGRAM, "pt");
                for (int i = 0; i < points.getLength(); i++) {
                    Element pt = (Element) points.item(i);
                    String type = pt.getAttribute("type");
                    Element t = child(pt, "t");
                    if ((type.isEmpty() || "node".equals(type) || "asst".equals(type)) && t != null) {
                        list.add(node(t));
                    }
                }
            }
            nodes = new NodeCollection(list);
        }
        return nodes;
    }

    private static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    /** The text of a point, as a typed copy that is put back into the data part on save. */
    private ISmartArtNode node(Element text) {
        CTTextBody body;
        try {
            body = CTTextBody.Factory.parse(text, new XmlOptions().setLoadReplaceDocumentElement(null));
        } catch (XmlException e) {
            throw new RuntimeException(e);
        }
        texts.put(text, body);
        final List<IParagraph> paragraphs = new ArrayList<IParagraph>();
        for (CTTextParagraph p : body.getPArray()) {
            paragraphs.add(new Paragraph(sheet, null, p));
        }
        final ITextFrame frame = new ITextFrame() {
            final IParagraphCollection collection = new ParagraphCollection(paragraphs);

            public IParagraphCollection getParagraphs() {
                return collection;
            }
        };
        // A node in this stub gives only its text frame, and that frame gives only its paragraphs.
        // Aspose's ISmartArtNode also offers child nodes, its level and other members, and its
        // ITextFrame also gives the text itself.
        return new ISmartArtNode() {
            public ITextFrame getTextFrame() {
                return frame;
            }
        };
    }

    static class NodeCollection extends com.aspose.slides.NodeList<ISmartArtNode> implements ISmartArtNodeCollection {
        NodeCollection(List<ISmartArtNode> items) {
            super(items);
        }
    }
}
