// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

import java.util.List;

public class ValidationCollection
{
    private final List<Validation> _list;

    ValidationCollection(List<Validation> list)
    {
        _list = list;
    }

    public int getCount()
    {
        return _list.size();
    }

    public Validation get(int index)
    {
        return _list.get(index);
    }

    Validation find(int row, int column)
    {
        for (Validation validation : _list)
        {
            if (validation.covers(row, column))
            {
                return validation;
            }
        }
        return null;
    }
}
