// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.diagram;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A diagram read from a .vsdx (the page and master parts of the package, opened by POI) or from a
 * .vdx (one XML document). Saving writes the changed text back in the format it was read in:
 * format 15 for a .vsdx, 0 for a .vdx; other formats (PDF, images) are not available.
 */
public class Diagram
{
    private static final String RELATIONSHIPS = "http://schemas.microsoft.com/visio/2010/relationships/";
    private static final String R_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

    private OPCPackage _package;
    private final List<VisioXml.Part> _parts = new ArrayList<>();
    private final PageCollection _pages = new PageCollection();
    private final Map<String, Element> _masters = new HashMap<>();
    private final Map<String, VisioXml.Part> _masterParts = new HashMap<>();
    private final Map<String, ShapeCollection> _masterShapes = new HashMap<>();

    public Diagram(InputStream stream) throws Exception
    {
        InputStream in = new BufferedInputStream(stream);
        FileMagic magic = FileMagic.valueOf(in);
        if (magic == FileMagic.OOXML)
        {
            readVsdx(OPCPackage.open(in));
        }
        else if (magic == FileMagic.XML)
        {
            readVdx(parse(in));
        }
        else
        {
            throw new IllegalArgumentException("Not a .vsdx or .vdx diagram: " + magic);
        }
    }

    private static Document parse(InputStream in) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(in);
    }

    private VisioXml.Part part(PackagePart packagePart) throws Exception
    {
        try (InputStream in = packagePart.getInputStream())
        {
            VisioXml.Part part = new VisioXml.Part(parse(in), packagePart, false);
            _parts.add(part);
            return part;
        }
    }

    private static PackagePart related(PackagePart part, String type) throws Exception
    {
        for (PackageRelationship relationship : part.getRelationshipsByType(RELATIONSHIPS + type))
        {
            return part.getRelatedPart(relationship);
        }
        return null;
    }

    private void readVsdx(OPCPackage pkg) throws Exception
    {
        _package = pkg;
        PackagePart document = pkg.getPart(pkg.getRelationshipsByType(RELATIONSHIPS + "document").getRelationship(0));
        PackagePart masters = related(document, "masters");
        if (masters != null)
        {
            for (Element master : VisioXml.children(part(masters).document.getDocumentElement(), "Master"))
            {
                PackagePart contents = masters.getRelatedPart(
                        masters.getRelationship(VisioXml.child(master, "Rel").getAttributeNS(R_NS, "id")));
                VisioXml.Part part = part(contents);
                _masters.put(master.getAttribute("ID"), part.document.getDocumentElement());
                _masterParts.put(master.getAttribute("ID"), part);
            }
        }
        PackagePart pages = related(document, "pages");
        for (Element page : VisioXml.children(part(pages).document.getDocumentElement(), "Page"))
        {
            PackagePart contents = pages.getRelatedPart(
                    pages.getRelationship(VisioXml.child(page, "Rel").getAttributeNS(R_NS, "id")));
            VisioXml.Part part = part(contents);
            _pages.pages.add(new Page(ShapeCollection.read(this, part,
                    VisioXml.child(part.document.getDocumentElement(), "Shapes"), null)));
        }
    }

    private void readVdx(Document document)
    {
        VisioXml.Part part = new VisioXml.Part(document, null, true);
        _parts.add(part);
        Element root = document.getDocumentElement();
        for (Element master : VisioXml.children(VisioXml.child(root, "Masters"), "Master"))
        {
            _masters.put(master.getAttribute("ID"), master);
            _masterParts.put(master.getAttribute("ID"), part);
        }
        for (Element page : VisioXml.children(VisioXml.child(root, "Pages"), "Page"))
        {
            _pages.pages.add(new Page(ShapeCollection.read(this, part, VisioXml.child(page, "Shapes"), null)));
        }
    }

    /** The top-level shapes of a master, read once. */
    List<Shape> masterShapes(String id)
    {
        ShapeCollection shapes = _masterShapes.get(id);
        if (shapes == null)
        {
            shapes = ShapeCollection.read(this, _masterParts.get(id), VisioXml.child(_masters.get(id), "Shapes"), null);
            _masterShapes.put(id, shapes);
        }
        List<Shape> list = new ArrayList<>();
        shapes.forEach(list::add);
        return list;
    }

    public PageCollection getPages()
    {
        return _pages;
    }

    private void checkFormat(int saveFormat)
    {
        if (saveFormat != (_package != null ? 15 : 0))
        {
            throw new UnsupportedOperationException("Saving a " + (_package != null ? ".vsdx" : ".vdx")
                    + " diagram in format " + saveFormat + " is not available");
        }
    }

    public void save(OutputStream stream, int saveFormat) throws Exception
    {
        checkFormat(saveFormat);
        for (Page page : _pages)
        {
            page.getShapes().forEach(Shape::write);
        }
        for (ShapeCollection shapes : _masterShapes.values())
        {
            shapes.forEach(Shape::write);
        }
        if (_package != null)
        {
            for (VisioXml.Part part : _parts)
            {
                if (part.changed)
                {
                    try (OutputStream out = part.packagePart.getOutputStream())
                    {
                        VisioXml.write(part.document, out);
                    }
                }
            }
            _package.save(stream);
        }
        else
        {
            VisioXml.write(_parts.get(0).document, stream);
        }
    }

    public void save(String fileName, int saveFormat) throws Exception
    {
        checkFormat(saveFormat);
        try (OutputStream out = new FileOutputStream(fileName))
        {
            save(out, saveFormat);
        }
    }
}
