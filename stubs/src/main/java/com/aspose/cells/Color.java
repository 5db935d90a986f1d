// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

/**
 * Only red, green and blue are kept; this stub has no alpha channel, unlike Aspose.Cells, whose
 * Color also carries one.
 */
public class Color
{
    private int _r;
    private int _g;
    private int _b;

    public Color()
    {
    }

    public static Color fromArgb(int r, int g, int b)
    {
        Color color = new Color();
        color._r = r & 0xFF;
        color._g = g & 0xFF;
        color._b = b & 0xFF;
        return color;
    }

    public byte getR()
    {
        return (byte) _r;
    }

    public byte getG()
    {
        return (byte) _g;
    }

    public byte getB()
    {
        return (byte) _b;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof Color && ((Color) obj)._r == _r && ((Color) obj)._g == _g && ((Color) obj)._b == _b;
    }

    @Override
    public int hashCode()
    {
        return (_r << 16) | (_g << 8) | _b;
    }
}
