// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

import java.util.ArrayList;
import java.util.List;

public class WorksheetCollection
{
    private final Workbook _workbook;
    private final List<Worksheet> _sheets = new ArrayList<>();

    WorksheetCollection(Workbook workbook)
    {
        _workbook = workbook;
        for (int i = 0; i < workbook.poi.getNumberOfSheets(); i++)
        {
            _sheets.add(new Worksheet(workbook, workbook.poi.getSheetAt(i)));
        }
    }

    public int getCount()
    {
        return _sheets.size();
    }

    public Worksheet get(int index)
    {
        return _sheets.get(index);
    }

    /** Null when no sheet has that name. */
    public Worksheet get(String name)
    {
        for (Worksheet sheet : _sheets)
        {
            if (sheet.getName().equalsIgnoreCase(name))
            {
                return sheet;
            }
        }
        return null;
    }

    public void setActiveSheetIndex(int index)
    {
        _workbook.poi.setActiveSheet(index);
    }
}
