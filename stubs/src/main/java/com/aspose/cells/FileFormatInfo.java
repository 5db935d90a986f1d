// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

/** The format FileFormatUtil found in a file (FileFormatType numbers). */
public class FileFormatInfo
{
    private final int _type;

    FileFormatInfo(int type)
    {
        _type = type;
    }

    public int getFileFormatType()
    {
        return _type;
    }
}
