// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.diagram;

/**
 * The value of one cell of a row. It remembers the text it was read from, so an unchanged value
 * is written back as it was; a value not read from the file and never set is not written.
 */
abstract class CellValue
{
    String raw;
    boolean present;
    final Ufe ufe = new Ufe();

    CellValue()
    {
    }

    CellValue(int unit)
    {
        present = true;
        ufe.unit = unit;
    }

    void read(VisioXml.Cell cell)
    {
        if (cell != null)
        {
            raw = cell.value;
            present = true;
            ufe.unit = VisioXml.code(cell.unit);
            ufe.formula = cell.formula;
        }
    }

    public Ufe getUfe()
    {
        return ufe;
    }

    /** The text to write for the value. */
    abstract String text();

    VisioXml.Cell toCell()
    {
        return new VisioXml.Cell(text(), VisioXml.name(ufe.unit), ufe.formula);
    }

    static String intText(String raw, int value)
    {
        if (raw != null && VisioXml.parseInt(raw) == value)
        {
            return raw;
        }
        String name = VisioXml.name(value);
        return name != null ? name : Integer.toString(value);
    }
}
