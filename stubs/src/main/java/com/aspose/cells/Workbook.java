// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbookType;

/** A workbook read from .xls or .xlsx by POI; save writes it back in the format it was read in. */
public class Workbook
{
    final org.apache.poi.ss.usermodel.Workbook poi;
    final DataFormatter formatter = new DataFormatter();
    private WorksheetCollection _worksheets;

    public Workbook(InputStream stream) throws IOException
    {
        poi = WorkbookFactory.create(stream);
    }

    public WorksheetCollection getWorksheets()
    {
        if (_worksheets == null)
        {
            _worksheets = new WorksheetCollection(this);
        }
        return _worksheets;
    }

    /** FileFormatType numbers: 5 Excel 97-2003, 6 xlsx, 7 xlsm, 9 xltx. */
    public int getFileFormat()
    {
        if (poi instanceof HSSFWorkbook)
        {
            return FileFormatType.EXCEL_97_TO_2003;
        }
        XSSFWorkbook workbook = (XSSFWorkbook) poi;
        if (workbook.getPackagePart().getContentType().contains(".template"))
        {
            return FileFormatType.XLTX;
        }
        return workbook.getWorkbookType() == XSSFWorkbookType.XLSM ? FileFormatType.XLSM : FileFormatType.XLSX;
    }

    public void calculateFormula(boolean ignoreError)
    {
        try
        {
            poi.getCreationHelper().createFormulaEvaluator().evaluateAll();
        }
        catch (RuntimeException e)
        {
            if (!ignoreError)
            {
                throw e;
            }
        }
    }

    /** The format argument is not used: the workbook is written in the format it was read in. */
    public void save(OutputStream stream, int saveFormat) throws IOException
    {
        poi.write(stream);
    }

    public void save(OutputStream stream, XlsSaveOptions options) throws IOException
    {
        // Writes the format it was read in; Aspose writes Excel 97-2003 with these options.
        poi.write(stream);
    }

    public void save(String fileName, int saveFormat) throws IOException
    {
        try (OutputStream out = new FileOutputStream(fileName))
        {
            // saveFormat is ignored here, unlike Aspose, which writes the file in that format.
            poi.write(out);
        }
    }

    /** POI renders no HTML; the preview export is not available here. */
    public void save(String fileName, HtmlSaveOptions options)
    {
        throw new UnsupportedOperationException("HTML export is not available: " + fileName);
    }

    public void dispose()
    {
        try
        {
            poi.close();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }
}
