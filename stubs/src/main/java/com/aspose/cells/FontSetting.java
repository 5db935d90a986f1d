// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

/** A stretch of text with its font; getType is 0 for characters, 1 for a paragraph. */
public class FontSetting
{
    private final int _start;
    private final int _length;
    private final Font _font;

    FontSetting(int start, int length, Font font)
    {
        _start = start;
        _length = length;
        _font = font;
    }

    public int getStartIndex()
    {
        return _start;
    }

    public int getLength()
    {
        return _length;
    }

    public Font getFont()
    {
        return _font;
    }

    public int getType()
    {
        return 0;
    }
}
