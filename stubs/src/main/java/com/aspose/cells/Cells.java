// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;

/** The cells of one sheet; get(row, column) hands out one Cell object per position. */
public class Cells
{
    final Worksheet worksheet;
    private final Map<Long, Cell> _cells = new HashMap<>();

    Cells(Worksheet worksheet)
    {
        this.worksheet = worksheet;
    }

    public Cell get(int row, int column)
    {
        return _cells.computeIfAbsent(((long) row << 16) | column, k -> new Cell(worksheet, row, column));
    }

    /** Index of the last row holding a value, -1 when there is none. */
    public int getMaxDataRow()
    {
        int max = -1;
        for (Row row : worksheet.poi)
        {
            for (org.apache.poi.ss.usermodel.Cell cell : row)
            {
                if (cell.getCellType() != CellType.BLANK)
                {
                    max = Math.max(max, row.getRowNum());
                }
            }
        }
        return max;
    }

    /** Index of the last column holding a value, -1 when there is none. */
    public int getMaxDataColumn()
    {
        int max = -1;
        for (Row row : worksheet.poi)
        {
            for (org.apache.poi.ss.usermodel.Cell cell : row)
            {
                if (cell.getCellType() != CellType.BLANK)
                {
                    max = Math.max(max, cell.getColumnIndex());
                }
            }
        }
        return max;
    }

    /** Index of the first column holding a cell, 0 when there is none. */
    public int getMinColumn()
    {
        int min = Integer.MAX_VALUE;
        for (Row row : worksheet.poi)
        {
            if (row.getFirstCellNum() >= 0)
            {
                min = Math.min(min, row.getFirstCellNum());
            }
        }
        return min == Integer.MAX_VALUE ? 0 : min;
    }

    public RowCollection getRows()
    {
        return new RowCollection(worksheet.poi);
    }

    public ColumnCollection getColumns()
    {
        return new ColumnCollection(this, worksheet.poi);
    }
}
