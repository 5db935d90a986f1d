// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.diagram;

import java.math.BigDecimal;

public class DoubleValue extends CellValue
{
    double value;

    DoubleValue()
    {
    }

    public DoubleValue(double value, int unit)
    {
        super(unit);
        this.value = value;
    }

    @Override
    void read(VisioXml.Cell cell)
    {
        super.read(cell);
        value = VisioXml.parseDouble(raw);
    }

    public double getValue()
    {
        return value;
    }

    @Override
    String text()
    {
        if (raw != null && VisioXml.parseDouble(raw) == value)
        {
            return raw;
        }
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}
