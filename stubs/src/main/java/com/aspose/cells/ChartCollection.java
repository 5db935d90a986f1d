// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/** The charts of an .xlsx sheet; POI reads no charts of a .xls, so there it is empty. */
public class ChartCollection
{
    private final List<Chart> _charts = new ArrayList<>();

    ChartCollection(Worksheet worksheet)
    {
        if (worksheet.poi instanceof XSSFSheet)
        {
            XSSFDrawing drawing = ((XSSFSheet) worksheet.poi).getDrawingPatriarch();
            if (drawing != null)
            {
                for (XSSFChart chart : drawing.getCharts())
                {
                    _charts.add(new Chart(worksheet, chart));
                }
            }
        }
    }

    public int getCount()
    {
        return _charts.size();
    }

    public Chart get(int index)
    {
        return _charts.get(index);
    }
}
