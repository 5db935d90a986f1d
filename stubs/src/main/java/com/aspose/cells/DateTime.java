// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

import java.util.Date;

public class DateTime
{
    private final Date _date;

    DateTime(Date date)
    {
        _date = date;
    }

    public Date toDate()
    {
        return _date;
    }
}
