// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;

public class RowCollection implements Iterable<Row>
{
    private final Sheet _sheet;

    RowCollection(Sheet sheet)
    {
        _sheet = sheet;
    }

    public Row get(int index)
    {
        return new Row(_sheet, index);
    }

    /** Walks the rows that exist in the sheet. */
    @Override
    public Iterator<Row> iterator()
    {
        List<Row> rows = new ArrayList<>();
        for (org.apache.poi.ss.usermodel.Row row : _sheet)
        {
            rows.add(new Row(_sheet, row.getRowNum()));
        }
        return rows.iterator();
    }
}
