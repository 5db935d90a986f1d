// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

/** A text encoding of the HTML export. */
public class Encoding
{
}
