// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

public interface ITable {
    IRowCollection getRows();
    IColumnCollection getColumns();
    ICell get_Item(int columnIndex, int rowIndex);
}
