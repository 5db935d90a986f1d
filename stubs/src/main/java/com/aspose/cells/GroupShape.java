// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

import java.util.List;

public class GroupShape extends Shape
{
    private final List<Shape> _shapes;

    GroupShape(Worksheet worksheet, List<Shape> shapes)
    {
        super(worksheet);
        _shapes = shapes;
    }

    public Shape[] getGroupedShapes()
    {
        return _shapes.toArray(new Shape[0]);
    }
}
