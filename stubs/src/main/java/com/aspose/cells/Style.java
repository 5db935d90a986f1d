// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.CellStyle;

public class Style
{
    final CellStyle poi;
    private final Font _font;
    private final String _format;
    private final boolean _builtinFormat;

    Style(Font font, CellStyle style)
    {
        poi = style;
        _font = font;
        _format = style.getDataFormatString();
        _builtinFormat = BuiltinFormats.getBuiltinFormat(style.getDataFormat()) != null;
    }

    public Font getFont()
    {
        return _font;
    }

    /** The number format when it is not a built-in one, else "". */
    public String getCustom()
    {
        return _builtinFormat || _format == null ? "" : _format;
    }

    public boolean isPercent()
    {
        return _format != null && _format.contains("%");
    }
}
