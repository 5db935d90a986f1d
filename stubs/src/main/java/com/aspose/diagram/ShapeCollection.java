// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.diagram;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

public class ShapeCollection implements Iterable<Shape>
{
    private final List<Shape> _shapes = new ArrayList<>();

    static ShapeCollection read(Diagram diagram, VisioXml.Part part, Element shapes, String master)
    {
        ShapeCollection collection = new ShapeCollection();
        for (Element shape : VisioXml.children(shapes, "Shape"))
        {
            collection._shapes.add(new Shape(diagram, part, shape, master));
        }
        return collection;
    }

    public int getCount()
    {
        return _shapes.size();
    }

    @Override
    public Iterator<Shape> iterator()
    {
        return _shapes.iterator();
    }
}
