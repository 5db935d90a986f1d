// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.diagram;

public class Text
{
    private final TxtCollection _value;

    Text(TxtCollection value)
    {
        _value = value;
    }

    public TxtCollection getValue()
    {
        return _value;
    }
}
