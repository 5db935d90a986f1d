// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

public class Comment
{
    final org.apache.poi.ss.usermodel.Comment poi;

    Comment(org.apache.poi.ss.usermodel.Comment comment)
    {
        poi = comment;
    }

    public int getRow()
    {
        return poi.getRow();
    }

    public int getColumn()
    {
        return poi.getColumn();
    }
}
