// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.Hyperlink;

public class HyperlinkCollection
{
    private final Worksheet _worksheet;

    HyperlinkCollection(Worksheet worksheet)
    {
        _worksheet = worksheet;
    }

    /** Links every cell of the block to the address; answers the number of links of the sheet. */
    public int add(int firstRow, int firstColumn, int totalRows, int totalColumns, String address)
    {
        for (int row = firstRow; row < firstRow + totalRows; row++)
        {
            for (int column = firstColumn; column < firstColumn + totalColumns; column++)
            {
                Hyperlink link = _worksheet.workbook.poi.getCreationHelper().createHyperlink(HyperlinkType.URL);
                link.setAddress(address);
                org.apache.poi.ss.usermodel.Row poiRow = _worksheet.poi.getRow(row);
                if (poiRow == null)
                {
                    poiRow = _worksheet.poi.createRow(row);
                }
                org.apache.poi.ss.usermodel.Cell cell = poiRow.getCell(column);
                (cell != null ? cell : poiRow.createCell(column)).setHyperlink(link);
            }
        }
        // This gives a count, where Aspose.Cells answers the new link's index.
        return _worksheet.poi.getHyperlinkList().size();
    }
}
