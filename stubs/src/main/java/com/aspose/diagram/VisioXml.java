// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.diagram;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.poi.openxml4j.opc.PackagePart;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The XML of a diagram. A .vsdx keeps the cells of a row as Cell elements (N, V, U, F) inside
 * Section/Row; a .vdx keeps them as child elements of Char or Para, named after the cell, with the
 * value as text and the attributes Unit and F. Non-numeric values read where a number is expected
 * are kept under their hash code.
 */
final class VisioXml
{
    /** One XML document of the diagram: a part of a .vsdx, or the whole .vdx. */
    static final class Part
    {
        final Document document;
        final PackagePart packagePart;
        final boolean vdx;
        boolean changed;

        Part(Document document, PackagePart packagePart, boolean vdx)
        {
            this.document = document;
            this.packagePart = packagePart;
            this.vdx = vdx;
        }
    }

    /** The V, U and F of one cell. */
    static final class Cell
    {
        final String value;
        final String unit;
        final String formula;

        Cell(String value, String unit, String formula)
        {
            this.value = value;
            this.unit = unit;
            this.formula = formula;
        }
    }

    private static final Map<Integer, String> NAMES = new HashMap<>();

    private VisioXml()
    {
    }

    /** 0 for no text; else the hash code of the text, remembered so name() gives the text back. */
    static synchronized int code(String text)
    {
        if (text == null || text.isEmpty())
        {
            return 0;
        }
        NAMES.put(text.hashCode(), text);
        return text.hashCode();
    }

    static synchronized String name(int code)
    {
        return NAMES.get(code);
    }

    static int parseInt(String text)
    {
        if (text == null || text.isEmpty())
        {
            return 0;
        }
        try
        {
            return Integer.parseInt(text);
        }
        catch (NumberFormatException e)
        {
            try
            {
                return (int) Double.parseDouble(text);
            }
            catch (NumberFormatException e2)
            {
                return code(text);
            }
        }
    }

    static double parseDouble(String text)
    {
        try
        {
            return text == null || text.isEmpty() ? 0 : Double.parseDouble(text);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    static List<Element> children(Element parent, String localName)
    {
        List<Element> list = new ArrayList<>();
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node instanceof Element && localName.equals(node.getLocalName()))
            {
                list.add((Element) node);
            }
        }
        return list;
    }

    static Element child(Element parent, String localName)
    {
        List<Element> list = children(parent, localName);
        return list.isEmpty() ? null : list.get(0);
    }

    static Element create(Element parent, String localName)
    {
        return parent.getOwnerDocument().createElementNS(parent.getNamespaceURI(), localName);
    }

    /** The rows of a section of a shape: Character/Char or Paragraph/Para. */
    static List<Element> rows(Element shape, boolean vdx, String section, String vdxName)
    {
        if (vdx)
        {
            return children(shape, vdxName);
        }
        for (Element element : children(shape, "Section"))
        {
            if (section.equals(element.getAttribute("N")))
            {
                return children(element, "Row");
            }
        }
        return new ArrayList<>();
    }

    static Map<String, Cell> cells(Element row, boolean vdx)
    {
        Map<String, Cell> cells = new LinkedHashMap<>();
        if (vdx)
        {
            for (Node node = row.getFirstChild(); node != null; node = node.getNextSibling())
            {
                if (node instanceof Element)
                {
                    Element cell = (Element) node;
                    cells.put(cell.getLocalName(), new Cell(cell.getTextContent(), attribute(cell, "Unit"),
                            attribute(cell, "F")));
                }
            }
        }
        else
        {
            for (Element cell : children(row, "Cell"))
            {
                cells.put(cell.getAttribute("N"), new Cell(attribute(cell, "V"), attribute(cell, "U"),
                        attribute(cell, "F")));
            }
        }
        return cells;
    }

    static String attribute(Element element, String name)
    {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /** Replaces the rows of a section of a shape by rows holding the given cells. */
    static void writeRows(Element shape, boolean vdx, String section, String vdxName, List<Map<String, Cell>> rows)
    {
        Element parent = shape;
        Node before = child(shape, "Text");
        if (vdx)
        {
            List<Element> old = children(shape, vdxName);
            if (!old.isEmpty())
            {
                before = old.get(0);
            }
            for (Element element : old)
            {
                if (element != before)
                {
                    shape.removeChild(element);
                }
            }
        }
        else
        {
            Element sectionElement = null;
            for (Element element : children(shape, "Section"))
            {
                if (section.equals(element.getAttribute("N")))
                {
                    sectionElement = element;
                }
            }
            if (sectionElement == null && rows.isEmpty())
            {
                return;
            }
            if (rows.isEmpty())
            {
                shape.removeChild(sectionElement);
                return;
            }
            if (sectionElement == null)
            {
                sectionElement = create(shape, "Section");
                sectionElement.setAttribute("N", section);
                shape.insertBefore(sectionElement, before);
            }
            for (Element element : children(sectionElement, "Row"))
            {
                sectionElement.removeChild(element);
            }
            parent = sectionElement;
            before = null;
        }
        for (int i = 0; i < rows.size(); i++)
        {
            Element row = create(parent, vdx ? vdxName : "Row");
            row.setAttribute("IX", Integer.toString(i));
            for (Map.Entry<String, Cell> entry : rows.get(i).entrySet())
            {
                Cell cell = entry.getValue();
                Element element = create(row, vdx ? entry.getKey() : "Cell");
                if (vdx)
                {
                    element.setTextContent(cell.value);
                }
                else
                {
                    element.setAttribute("N", entry.getKey());
                    element.setAttribute("V", cell.value);
                }
                if (cell.unit != null)
                {
                    element.setAttribute(vdx ? "Unit" : "U", cell.unit);
                }
                if (cell.formula != null && !cell.formula.isEmpty())
                {
                    element.setAttribute("F", cell.formula);
                }
                row.appendChild(element);
            }
            parent.insertBefore(row, before);
        }
        if (vdx && before != null && vdxName.equals(before.getLocalName()))
        {
            shape.removeChild(before);
        }
    }

    static void write(Document document, OutputStream out) throws Exception
    {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.transform(new DOMSource(document), new StreamResult(out));
    }
}
