// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

/** A header or footer picture; POI keeps such pictures in place untouched, so no data is read. */
public class Picture
{
    /**
     * This is always null, unlike Aspose.Cells, which gives the image bytes.
     */
    public byte[] getData()
    {
        return null;
    }
}
