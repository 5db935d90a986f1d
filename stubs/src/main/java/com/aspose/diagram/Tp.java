// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.diagram;

/** A tp element: the text after it takes the formatting of the Tabs row with this index. */
public class Tp extends FormatTxt
{
    final int ix;

    public Tp(int ix)
    {
        this.ix = ix;
    }

    @Override
    public String getValue()
    {
        return "<tp IX=\"" + ix + "\"/>";
    }
}
