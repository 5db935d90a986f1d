// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.diagram;

public class Txt extends FormatTxt
{
    private final String _text;

    public Txt(String text)
    {
        _text = text;
    }

    public String getText()
    {
        return _text;
    }

    @Override
    public String getValue()
    {
        return _text;
    }
}
