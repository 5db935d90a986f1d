// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.diagram;

import java.util.Map;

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

    Para(Map<String, VisioXml.Cell> cells)
    {
        _bulletStr.read(cells.get("BulletStr"));
        _bulletFont.read(cells.get("BulletFont"));
        _bulletFontSize.read(cells.get("BulletFontSize"));
        _bullet.read(cells.get("Bullet"));
        _horzAlign.read(cells.get("HorzAlign"));
        _indFirst.read(cells.get("IndFirst"));
        _indLeft.read(cells.get("IndLeft"));
        _indRight.read(cells.get("IndRight"));
        _localizeBulletFont.read(cells.get("LocalizeBulletFont"));
        _flags.read(cells.get("Flags"));
        _spAfter.read(cells.get("SpAfter"));
        _spBefore.read(cells.get("SpBefore"));
        _spLine.read(cells.get("SpLine"));
        _textPosAfterBullet.read(cells.get("TextPosAfterBullet"));
    }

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
