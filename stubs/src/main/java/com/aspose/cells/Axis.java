// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

public class Axis
{
    private final Title _title;

    Axis(Title title)
    {
        _title = title;
    }

    public Title getTitle()
    {
        return _title;
    }
}
