// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.diagram;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A shape of a page or master. Its text, Character rows and sub-shapes are read when the diagram
 * is loaded; a shape whose text or rows were changed writes them into its XML when saved.
 * getType answers 0 for a group, 1 for a shape, 2 for a foreign object, 3 for a guide.
 */
public class Shape
{
    private final Diagram _diagram;
    private final VisioXml.Part _part;
    private final Element _element;
    /** The master of the nearest shape (this or above) that names one, or null. */
    private final String _master;
    private final TxtCollection _text = new TxtCollection(this);
    private final CharCollection _chars = new CharCollection(this);
    private final Map<Integer, String> _fields = new HashMap<>();
    private final ShapeCollection _shapes;
    private boolean _changed;

    Shape(Diagram diagram, VisioXml.Part part, Element element, String master)
    {
        _diagram = diagram;
        _part = part;
        _element = element;
        _master = element.hasAttribute("Master") ? element.getAttribute("Master") : master;
        readText();
        for (Element row : VisioXml.rows(element, part.vdx, "Character", "Char"))
        {
            _chars.items.add(new Char(VisioXml.cells(row, part.vdx)));
        }
        _shapes = ShapeCollection.read(diagram, part, VisioXml.child(element, "Shapes"), _master);
    }

    private void readText()
    {
        Element text = VisioXml.child(_element, "Text");
        StringBuilder plain = new StringBuilder();
        for (Node node = text == null ? null : text.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
            {
                plain.append(node.getNodeValue());
                continue;
            }
            if (!(node instanceof Element))
            {
                continue;
            }
            if (plain.length() > 0)
            {
                _text.items.add(new Txt(plain.toString()));
                plain.setLength(0);
            }
            Element element = (Element) node;
            int ix = VisioXml.parseInt(element.getAttribute("IX"));
            switch (element.getLocalName())
            {
                case "cp":
                    _text.items.add(new Cp(ix));
                    break;
                case "pp":
                    _text.items.add(new Pp(ix));
                    break;
                case "tp":
                    _text.items.add(new Tp(ix));
                    break;
                case "fld":
                    _fields.put(ix, element.getTextContent());
                    _text.items.add(new Fld(ix, element.getTextContent()));
                    break;
                default:
                    break;
            }
        }
        if (plain.length() > 0)
        {
            _text.items.add(new Txt(plain.toString()));
        }
    }

    void changed()
    {
        _changed = true;
        _part.changed = true;
    }

    String fieldText(int ix)
    {
        return _fields.getOrDefault(ix, "");
    }

    String id()
    {
        return _element.getAttribute("ID");
    }

    public Text getText()
    {
        return new Text(_text);
    }

    public CharCollection getChars()
    {
        return _chars;
    }

    public ShapeCollection getShapes()
    {
        return _shapes;
    }

    public int getType()
    {
        switch (_element.getAttribute("Type"))
        {
            case "Group":
                return 0;
            case "Foreign":
                return 2;
            case "Guide":
                return 3;
            default:
                return 1;
        }
    }

    /**
     * The shape of the master this shape is an instance of: the one named by MasterShape, else the
     * first shape of the master the shape names itself; null for a shape without master.
     */
    public Shape getMasterShape()
    {
        if (_master == null)
        {
            return null;
        }
        List<Shape> shapes = _diagram.masterShapes(_master);
        if (_element.hasAttribute("MasterShape"))
        {
            return find(shapes, _element.getAttribute("MasterShape"));
        }
        return _element.hasAttribute("Master") && !shapes.isEmpty() ? shapes.get(0) : null;
    }

    private static Shape find(Iterable<Shape> shapes, String id)
    {
        for (Shape shape : shapes)
        {
            if (id.equals(shape.id()))
            {
                return shape;
            }
            Shape found = find(shape._shapes, id);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    /** Writes changed text and Character rows into the XML, for this shape and its sub-shapes. */
    void write()
    {
        for (Shape shape : _shapes)
        {
            shape.write();
        }
        if (!_changed)
        {
            return;
        }
        List<Map<String, VisioXml.Cell>> rows = new ArrayList<>();
        for (Char character : _chars.items)
        {
            rows.add(character.toCells());
        }
        VisioXml.writeRows(_element, _part.vdx, "Character", "Char", rows);
        Element text = VisioXml.child(_element, "Text");
        if (text == null)
        {
            text = VisioXml.create(_element, "Text");
            _element.appendChild(text);
        }
        while (text.getFirstChild() != null)
        {
            text.removeChild(text.getFirstChild());
        }
        for (FormatTxt item : _text)
        {
            if (item instanceof Txt)
            {
                text.appendChild(text.getOwnerDocument().createTextNode(((Txt) item).getText()));
                continue;
            }
            String name = item instanceof Cp ? "cp" : item instanceof Pp ? "pp" : item instanceof Tp ? "tp" : "fld";
            int ix = item instanceof Cp ? ((Cp) item).ix : item instanceof Pp ? ((Pp) item).ix
                    : item instanceof Tp ? ((Tp) item).ix : ((Fld) item).ix;
            Element element = VisioXml.create(text, name);
            element.setAttribute("IX", Integer.toString(ix));
            if (item instanceof Fld)
            {
                element.setTextContent(((Fld) item).text);
            }
            text.appendChild(element);
        }
    }
}
