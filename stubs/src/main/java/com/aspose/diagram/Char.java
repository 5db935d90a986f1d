// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.diagram;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A row of the Character section of a shape, the formatting a cp points to. Cells the stand-in
 * does not model are kept and written back as they were read.
 */
public class Char
{
    private final Map<String, CellValue> _values = new LinkedHashMap<>();
    private final Map<String, VisioXml.Cell> _others = new LinkedHashMap<>();

    public Char()
    {
        _values.put("AsianFont", new IntValue());
        _values.put("Case", new Case());
        _values.put("Color", new ColorValue());
        _values.put("ColorTrans", new DoubleValue());
        _values.put("ComplexScriptFont", new IntValue());
        _values.put("ComplexScriptSize", new DoubleValue());
        _values.put("DblUnderline", new BoolValue());
        _values.put("DoubleStrikethrough", new BoolValue());
        _values.put("Font", new IntValue());
        _values.put("FontScale", new DoubleValue());
        _values.put("Highlight", new BoolValue());
        _values.put("LangID", new IntValue());
        _values.put("Locale", new StrValue());
        _values.put("Overline", new BoolValue());
        _values.put("Perpendicular", new StrValue());
        _values.put("Pos", new Pos());
        _values.put("RTLText", new BoolValue());
        _values.put("Size", new DoubleValue());
        _values.put("Strikethru", new BoolValue());
        _values.put("Style", new IntValue());
        _values.put("UseVertical", new BoolValue());
    }

    Char(Map<String, VisioXml.Cell> cells)
    {
        this();
        for (Map.Entry<String, VisioXml.Cell> cell : cells.entrySet())
        {
            CellValue value = _values.get(cell.getKey());
            if (value != null)
            {
                value.read(cell.getValue());
            }
            else
            {
                _others.put(cell.getKey(), cell.getValue());
            }
        }
    }

    /** The cells to write, in the order the stand-in models them, then the others. */
    Map<String, VisioXml.Cell> toCells()
    {
        Map<String, VisioXml.Cell> cells = new LinkedHashMap<>();
        for (Map.Entry<String, CellValue> value : _values.entrySet())
        {
            if (value.getValue().present)
            {
                cells.put(value.getKey(), value.getValue().toCell());
            }
        }
        cells.putAll(_others);
        return cells;
    }

    /** Rows are numbered by their place in the CharCollection when the diagram is saved. */
    public void setIX(int ix)
    {
    }

    public IntValue getAsianFont()
    {
        return (IntValue) _values.get("AsianFont");
    }

    public void setAsianFont(IntValue value)
    {
        _values.put("AsianFont", value);
    }

    public Case getCase()
    {
        return (Case) _values.get("Case");
    }

    public void setCase(Case value)
    {
        _values.put("Case", value);
    }

    public ColorValue getColor()
    {
        return (ColorValue) _values.get("Color");
    }

    public void setColor(ColorValue value)
    {
        _values.put("Color", value);
    }

    public DoubleValue getColorTrans()
    {
        return (DoubleValue) _values.get("ColorTrans");
    }

    public void setColorTrans(DoubleValue value)
    {
        _values.put("ColorTrans", value);
    }

    public IntValue getComplexScriptFont()
    {
        return (IntValue) _values.get("ComplexScriptFont");
    }

    public void setComplexScriptFont(IntValue value)
    {
        _values.put("ComplexScriptFont", value);
    }

    public DoubleValue getComplexScriptSize()
    {
        return (DoubleValue) _values.get("ComplexScriptSize");
    }

    public void setComplexScriptSize(DoubleValue value)
    {
        _values.put("ComplexScriptSize", value);
    }

    public BoolValue getDblUnderline()
    {
        return (BoolValue) _values.get("DblUnderline");
    }

    public void setDblUnderline(BoolValue value)
    {
        _values.put("DblUnderline", value);
    }

    public BoolValue getDoubleStrikethrough()
    {
        return (BoolValue) _values.get("DoubleStrikethrough");
    }

    public void setDoubleStrikethrough(BoolValue value)
    {
        _values.put("DoubleStrikethrough", value);
    }

    public IntValue getFont()
    {
        return (IntValue) _values.get("Font");
    }

    public void setFont(IntValue value)
    {
        _values.put("Font", value);
    }

    public DoubleValue getFontScale()
    {
        return (DoubleValue) _values.get("FontScale");
    }

    public void setFontScale(DoubleValue value)
    {
        _values.put("FontScale", value);
    }

    public BoolValue getHighlight()
    {
        return (BoolValue) _values.get("Highlight");
    }

    public void setHighlight(BoolValue value)
    {
        _values.put("Highlight", value);
    }

    public IntValue getLangID()
    {
        return (IntValue) _values.get("LangID");
    }

    public void setLangID(IntValue value)
    {
        _values.put("LangID", value);
    }

    public StrValue getLocale()
    {
        return (StrValue) _values.get("Locale");
    }

    public void setLocale(StrValue value)
    {
        _values.put("Locale", value);
    }

    public BoolValue getOverline()
    {
        return (BoolValue) _values.get("Overline");
    }

    public void setOverline(BoolValue value)
    {
        _values.put("Overline", value);
    }

    public StrValue getPerpendicular()
    {
        return (StrValue) _values.get("Perpendicular");
    }

    public void setPerpendicular(StrValue value)
    {
        _values.put("Perpendicular", value);
    }

    public Pos getPos()
    {
        return (Pos) _values.get("Pos");
    }

    public void setPos(Pos value)
    {
        _values.put("Pos", value);
    }

    public BoolValue getRTLText()
    {
        return (BoolValue) _values.get("RTLText");
    }

    public void setRTLText(BoolValue value)
    {
        _values.put("RTLText", value);
    }

    public DoubleValue getSize()
    {
        return (DoubleValue) _values.get("Size");
    }

    public void setSize(DoubleValue value)
    {
        _values.put("Size", value);
    }

    public BoolValue getStrikethru()
    {
        return (BoolValue) _values.get("Strikethru");
    }

    public void setStrikethru(BoolValue value)
    {
        _values.put("Strikethru", value);
    }

    public IntValue getStyle()
    {
        return (IntValue) _values.get("Style");
    }

    public BoolValue getUseVertical()
    {
        return (BoolValue) _values.get("UseVertical");
    }

    public void setUseVertical(BoolValue value)
    {
        _values.put("UseVertical", value);
    }
}
