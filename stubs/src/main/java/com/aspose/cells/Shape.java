// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

import java.util.ArrayList;
import java.util.List;

/** A drawing object of a sheet. This base kind (a picture, a line...) holds no text. */
public class Shape
{
    final Worksheet worksheet;

    Shape(Worksheet worksheet)
    {
        this.worksheet = worksheet;
    }

    public String getText()
    {
        return null;
    }

    public void setText(String text)
    {
        throw new UnsupportedOperationException("This shape holds no text");
    }

    public Font getFont()
    {
        return PoiText.font(worksheet.workbook, worksheet.workbook.poi.getFontAt(0));
    }

    /** The formatting runs of the text, empty when it has none. */
    public List<FontSetting> getCharacters()
    {
        return new ArrayList<>();
    }

    /** A detached copy of the shape font unless a subclass writes changes back. */
    public FontSetting characters(int start, int length)
    {
        return new FontSetting(start, length, getFont());
    }

    public FontSettingCollection getTextBody()
    {
        return new FontSettingCollection(new ArrayList<>());
    }

    public boolean isSmartArt()
    {
        // Always false in this stub; Aspose reports true for a SmartArt shape.
        return false;
    }

    public GroupShape getResultOfSmartArt()
    {
        return null;
    }

    /** POI writes no hyperlinks on drawing objects. */
    public void addHyperlink(String address)
    {
        throw new UnsupportedOperationException("Hyperlinks on shapes are not available");
    }
}
