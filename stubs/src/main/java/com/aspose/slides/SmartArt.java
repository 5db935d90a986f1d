// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.xslf.usermodel.XSLFGraphicFrame;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextParagraph;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A SmartArt diagram. Its nodes are the points of the diagram's data part (dgm:pt of type node or
 * asst) with their text (dgm:t); the data part is written back when the presentation is saved.
 */
class SmartArt extends Shape implements ISmartArt {
    private static final String DIAGRAM = "http://schemas.openxmlformats.org/drawingml/2006/diagram";
    private ISmartArtNodeCollection nodes;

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
            POIXMLDocumentPart part = dm.isEmpty() ? null : sheet.sheet.getRelationById(dm);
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

    private ISmartArtNode node(Element text) {
        final List<IParagraph> paragraphs = new ArrayList<IParagraph>();
        for (Node n = text.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "p".equals(n.getLocalName())) {
                XmlCursor c = org.apache.xmlbeans.XmlBeans.nodeToCursor(n);
                CTTextParagraph p = (CTTextParagraph) c.getObject().changeType(CTTextParagraph.type);
                c.close();
                paragraphs.add(new Paragraph(sheet, null, p));
            }
        }
        final ITextFrame frame = new ITextFrame() {
            final IParagraphCollection collection = new ParagraphCollection(paragraphs);

            public IParagraphCollection getParagraphs() {
                return collection;
            }
        };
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
