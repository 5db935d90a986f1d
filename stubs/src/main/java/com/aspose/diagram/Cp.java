// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.diagram;

/** A cp element: the text after it takes the formatting of the Character row with this index. */
public class Cp extends FormatTxt
{
    final int ix;

    public Cp(int ix)
    {
        this.ix = ix;
    }

    @Override
    public String getValue()
    {
        return "<cp IX=\"" + ix + "\"/>";
    }
}
