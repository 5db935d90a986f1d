// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

import java.util.ArrayList;
import java.util.List;

public class SeriesCollection
{
    private final List<Series> _series = new ArrayList<>();

    void add(Series series)
    {
        _series.add(series);
    }

    public int getCount()
    {
        return _series.size();
    }

    public Series get(int index)
    {
        return _series.get(index);
    }
}
