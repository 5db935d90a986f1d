// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.diagram;

public class StrValue extends CellValue
{
    StrValue()
    {
    }

    public StrValue(String value)
    {
        super(0);
        raw = value;
    }

    /** "" for a cell the row does not hold. */
    public String getValue()
    {
        return raw == null ? "" : raw;
    }

    @Override
    String text()
    {
        return getValue();
    }
}
