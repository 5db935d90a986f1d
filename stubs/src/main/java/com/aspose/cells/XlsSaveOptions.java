// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

/** The workbook is always written in the format it was read in; the options change nothing. */
public class XlsSaveOptions
{
    public XlsSaveOptions(int saveFormat)
    {
    }

    public void setTemplate(boolean template)
    {
    }
}
