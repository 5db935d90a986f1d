// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

import java.util.Objects;

/** A block of cells; two areas with the same bounds are equal. */
public class CellArea
{
    public int StartRow;
    public int EndRow;
    public int StartColumn;
    public int EndColumn;

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof CellArea))
        {
            return false;
        }
        CellArea other = (CellArea) obj;
        return StartRow == other.StartRow && EndRow == other.EndRow && StartColumn == other.StartColumn
                && EndColumn == other.EndColumn;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(StartRow, EndRow, StartColumn, EndColumn);
    }
}
