// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.diagram;

/** A 0/1 cell. */
public class BoolValue extends IntValue
{
    BoolValue()
    {
    }

    public BoolValue(int value, int unit)
    {
        super(value, unit);
    }
}
