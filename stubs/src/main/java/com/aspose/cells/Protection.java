// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public class Protection
{
    private final Sheet _sheet;

    Protection(Sheet sheet)
    {
        _sheet = sheet;
    }

    public boolean getAllowEditingContent()
    {
        return !_sheet.getProtect();
    }

    public boolean getAllowEditingObject()
    {
        if (_sheet instanceof XSSFSheet)
        {
            return !(_sheet.getProtect() && ((XSSFSheet) _sheet).isObjectsLocked());
        }
        return !((HSSFSheet) _sheet).getObjectProtect();
    }
}
