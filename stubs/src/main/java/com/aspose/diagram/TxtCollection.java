// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.diagram;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The pieces of the text of a shape, in order. */
public class TxtCollection implements Iterable<FormatTxt>
{
    private final Shape _shape;
    final List<FormatTxt> items = new ArrayList<>();

    TxtCollection(Shape shape)
    {
        _shape = shape;
    }

    @Override
    public Iterator<FormatTxt> iterator()
    {
        return items.iterator();
    }

    public void clear()
    {
        items.clear();
        _shape.changed();
    }

    public void add(FormatTxt item)
    {
        items.add(item);
        _shape.changed();
    }

    /** The whole text with the cp, pp, tp and fld elements written as XML. */
    public String getText()
    {
        StringBuilder text = new StringBuilder();
        for (FormatTxt item : items)
        {
            text.append(item.getValue());
        }
        return text.toString();
    }
}
