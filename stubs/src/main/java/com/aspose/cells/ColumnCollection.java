// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;

public class ColumnCollection implements Iterable<Column>
{
    private final Cells _cells;
    private final Sheet _sheet;

    ColumnCollection(Cells cells, Sheet sheet)
    {
        _cells = cells;
        _sheet = sheet;
    }

    public Column get(int index)
    {
        return new Column(_sheet, index);
    }

    /** Walks the columns up to the last one holding a value. */
    @Override
    public Iterator<Column> iterator()
    {
        List<Column> columns = new ArrayList<>();
        for (int i = 0; i <= _cells.getMaxDataColumn(); i++)
        {
            columns.add(new Column(_sheet, i));
        }
        return columns.iterator();
    }
}
