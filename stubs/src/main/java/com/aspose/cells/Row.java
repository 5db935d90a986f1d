// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

import org.apache.poi.ss.usermodel.Sheet;

public class Row
{
    private final Sheet _sheet;
    private final int _index;

    Row(Sheet sheet, int index)
    {
        _sheet = sheet;
        _index = index;
    }

    public boolean isHidden()
    {
        org.apache.poi.ss.usermodel.Row row = _sheet.getRow(_index);
        return row != null && row.getZeroHeight();
    }

    public void setHidden(boolean hidden)
    {
        org.apache.poi.ss.usermodel.Row row = _sheet.getRow(_index);
        if (row == null)
        {
            row = _sheet.createRow(_index);
        }
        row.setZeroHeight(hidden);
    }
}
