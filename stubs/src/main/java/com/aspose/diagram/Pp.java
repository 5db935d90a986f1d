// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.diagram;

/** A pp element: the text after it takes the formatting of the Paragraph row with this index. */
public class Pp extends FormatTxt
{
    final int ix;

    public Pp(int ix)
    {
        this.ix = ix;
    }

    @Override
    public String getValue()
    {
        return "<pp IX=\"" + ix + "\"/>";
    }
}
