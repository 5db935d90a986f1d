// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.diagram;

/** The position cell of a character row: 0 normal, 1 superscript, 2 subscript. */
public class Pos extends IntValue
{
    Pos()
    {
    }

    public Pos(int value)
    {
        super(value, 0);
    }
}
