// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.diagram;

/** A row of the Paragraph section of a shape, the formatting a pp points to. */
public class Para
{
    private final StrValue _bulletStr = new StrValue();
    private final IntValue _bulletFont = new IntValue();
    private final DoubleValue _bulletFontSize = new DoubleValue();
    private final IntValue _bullet = new IntValue();
    private final IntValue _horzAlign = new IntValue();
    private final DoubleValue _indFirst = new DoubleValue();
    private final DoubleValue _indLeft = new DoubleValue();
    private final DoubleValue _indRight = new DoubleValue();
    private final IntValue _localizeBulletFont = new IntValue();
    private final IntValue _flags = new IntValue();
    private final DoubleValue _spAfter = new DoubleValue();
    private final DoubleValue _spBefore = new DoubleValue();
    private final DoubleValue _spLine = new DoubleValue();
    private final DoubleValue _textPosAfterBullet = new DoubleValue();

    public StrValue getBulletStr()
    {
        return _bulletStr;
    }

    public IntValue getBulletFont()
    {
        return _bulletFont;
    }

    public DoubleValue getBulletFontSize()
    {
        return _bulletFontSize;
    }

    public IntValue getBullet()
    {
        return _bullet;
    }

    public IntValue getHorzAlign()
    {
        return _horzAlign;
    }

    public DoubleValue getIndFirst()
    {
        return _indFirst;
    }

    public DoubleValue getIndLeft()
    {
        return _indLeft;
    }

    public DoubleValue getIndRight()
    {
        return _indRight;
    }

    public IntValue getLocalizeBulletFont()
    {
        return _localizeBulletFont;
    }

    public IntValue getFlags()
    {
        return _flags;
    }

    public DoubleValue getSpAfter()
    {
        return _spAfter;
    }

    public DoubleValue getSpBefore()
    {
        return _spBefore;
    }

    public DoubleValue getSpLine()
    {
        return _spLine;
    }

    public DoubleValue getTextPosAfterBullet()
    {
        return _textPosAfterBullet;
    }
}
