// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.diagram;

/** A piece of the text of a shape: plain text (Txt) or a cp, pp, tp or fld element. */
public abstract class FormatTxt
{
    /** The piece as it stands in the text: the text itself, or the element as XML. */
    public abstract String getValue();
}
