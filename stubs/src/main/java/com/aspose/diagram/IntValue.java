// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.diagram;

public class IntValue extends CellValue
{
    int value;

    IntValue()
    {
    }

    public IntValue(int value, int unit)
    {
        super(unit);
        this.value = value;
    }

    @Override
    void read(VisioXml.Cell cell)
    {
        super.read(cell);
        value = VisioXml.parseInt(raw);
    }

    public int getValue()
    {
        return value;
    }

    public void setValue(int value)
    {
        this.value = value;
        present = true;
    }

    @Override
    String text()
    {
        return intText(raw, value);
    }
}
