// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.diagram;

/** A color cell: "#RRGGBB" or the number of a document color. */
public class ColorValue extends StrValue
{
    ColorValue()
    {
    }

    public ColorValue(String value, int unit)
    {
        super(value);
        ufe.unit = unit;
    }
}
