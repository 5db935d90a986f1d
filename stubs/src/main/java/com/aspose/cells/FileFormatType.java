// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

/** File format numbers reported by Workbook.getFileFormat and FileFormatInfo. */
public final class FileFormatType
{
    public static final int UNKNOWN = 255;
    public static final int EXCEL_97_TO_2003 = 5;
    public static final int XLSX = 6;
    public static final int XLSM = 7;
    public static final int XLTX = 9;
    public static final int XLSB = 16;
    public static final int XLT = 31;

    private FileFormatType()
    {
    }
}
