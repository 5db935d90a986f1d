// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

public class ChartShape extends Shape
{
    ChartShape(Worksheet worksheet)
    {
        super(worksheet);
    }
}
