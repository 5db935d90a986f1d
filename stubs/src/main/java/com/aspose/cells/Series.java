// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

import org.openxmlformats.schemas.drawingml.x2006.chart.CTSerTx;

/** The name of a chart series: a literal or a reference ("=" and the formula). */
public class Series
{
    private final CTSerTx _tx;

    Series(CTSerTx tx)
    {
        _tx = tx;
    }

    public String getName()
    {
        return _tx.isSetStrRef() ? "=" + _tx.getStrRef().getF() : _tx.getV();
    }

    /** The name as the legend shows it. */
    public String getDisplayName()
    {
        if (!_tx.isSetStrRef())
        {
            return _tx.getV();
        }
        return _tx.getStrRef().isSetStrCache() && _tx.getStrRef().getStrCache().sizeOfPtArray() > 0
                ? _tx.getStrRef().getStrCache().getPtArray(0).getV() : null;
    }

    /** A name starting with "=" becomes a reference, any other a literal. */
    public void setName(String name)
    {
        if (name != null && name.startsWith("="))
        {
            (_tx.isSetStrRef() ? _tx.getStrRef() : _tx.addNewStrRef()).setF(name.substring(1));
            return;
        }
        if (_tx.isSetStrRef())
        {
            _tx.unsetStrRef();
        }
        _tx.setV(name);
    }
}
