// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.diagram;

/** The case cell of a character row: 0 normal, 1 all caps, 2 initial caps. */
public class Case extends IntValue
{
    Case()
    {
    }

    public Case(int value)
    {
        super(value, 0);
    }
}
