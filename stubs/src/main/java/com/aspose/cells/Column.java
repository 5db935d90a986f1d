// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

import org.apache.poi.ss.usermodel.Sheet;

public class Column
{
    private final Sheet _sheet;
    private final int _index;

    Column(Sheet sheet, int index)
    {
        _sheet = sheet;
        _index = index;
    }

    public boolean isHidden()
    {
        return _sheet.isColumnHidden(_index);
    }

    public void setHidden(boolean hidden)
    {
        _sheet.setColumnHidden(_index, hidden);
    }
}
