// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.diagram;

public class Page
{
    private final ShapeCollection _shapes;

    Page(ShapeCollection shapes)
    {
        _shapes = shapes;
    }

    public ShapeCollection getShapes()
    {
        return _shapes;
    }
}
