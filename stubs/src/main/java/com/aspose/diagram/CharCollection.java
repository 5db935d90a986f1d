// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.diagram;

import java.util.ArrayList;
import java.util.List;

/** The Character rows of a shape; a row's index is its IX. */
public class CharCollection
{
    private final Shape _shape;
    final List<Char> items = new ArrayList<>();

    CharCollection(Shape shape)
    {
        _shape = shape;
    }

    public int getCount()
    {
        return items.size();
    }

    public Char get(int index)
    {
        return items.get(index);
    }

    public Char getChar(int index)
    {
        return items.get(index);
    }

    public void clear()
    {
        items.clear();
        _shape.changed();
    }

    public int add(Char item)
    {
        items.add(item);
        _shape.changed();
        return items.size() - 1;
    }
}
