// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.diagram;

/** A fld element: a field of the shape shown with the text it held when read. */
public class Fld extends FormatTxt
{
    final int ix;
    final String text;

    Fld(int ix, String text)
    {
        this.ix = ix;
        this.text = text;
    }

    /** The field with this index of the shape, showing the text it had in the shape. */
    public Fld(int ix, Shape shape)
    {
        this(ix, shape.fieldText(ix));
    }

    @Override
    public String getValue()
    {
        return "<fld IX=\"" + ix + "\">" + text + "</fld>";
    }
}
