// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Tells the format of a workbook file from its content, by loading it through POI. */
public final class FileFormatUtil
{
    private FileFormatUtil()
    {
    }

    /** UNKNOWN when the file is no workbook POI can read. */
    public static FileFormatInfo detectFileFormat(String fileName) throws IOException
    {
        try (InputStream in = new BufferedInputStream(new FileInputStream(fileName)))
        {
            Workbook workbook = new Workbook(in);
            int type = workbook.getFileFormat();
            workbook.dispose();
            return new FileFormatInfo(type);
        }
        catch (IOException | RuntimeException e)
        {
            return new FileFormatInfo(FileFormatType.UNKNOWN);
        }
    }
}
