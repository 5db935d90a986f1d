// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

import org.openxmlformats.schemas.drawingml.x2006.chart.CTTitle;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTTx;
import org.openxmlformats.schemas.drawingml.x2006.main.CTRegularTextRun;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextCharacterProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextParagraph;

/**
 * The title of a chart or axis; a missing title is not visible and has no text. Its text is
 * written back paragraph by paragraph; its runs are not split by characters().
 */
public class Title
{
    private final Chart _chart;
    private final CTTitle _title;

    Title(Chart chart, CTTitle title)
    {
        _chart = chart;
        _title = title;
    }

    public Chart getChart()
    {
        return _chart;
    }

    public boolean isVisible()
    {
        return _title != null;
    }

    private CTTx tx()
    {
        return _title != null && _title.isSetTx() ? _title.getTx() : null;
    }

    public String getText()
    {
        CTTx tx = tx();
        if (tx == null)
        {
            return null;
        }
        if (tx.isSetStrRef())
        {
            return tx.getStrRef().isSetStrCache() && tx.getStrRef().getStrCache().sizeOfPtArray() > 0
                    ? tx.getStrRef().getStrCache().getPtArray(0).getV() : null;
        }
        if (!tx.isSetRich())
        {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < tx.getRich().sizeOfPArray(); i++)
        {
            if (i > 0)
            {
                text.append('\n');
            }
            for (CTRegularTextRun run : tx.getRich().getPArray(i).getRArray())
            {
                text.append(run.getT());
            }
        }
        return text.toString();
    }

    public void setText(String text)
    {
        CTTx tx = tx();
        if (tx == null || !tx.isSetRich())
        {
            // Here a title linked to a cell or holding no rich text cannot take text, whereas
            // Aspose sets text on such a title.
            throw new IllegalStateException("The title holds no text of its own");
        }
        PoiText.setParagraphs(tx.getRich(), text);
    }

    /** "=" and the formula when the title shows a cell, else null. */
    public String getLinkedSource()
    {
        CTTx tx = tx();
        return tx != null && tx.isSetStrRef() ? "=" + tx.getStrRef().getF() : null;
    }

    /** The font of the first run. */
    public Font getFont()
    {
        Font font = PoiText.font(_chart.worksheet.workbook, _chart.worksheet.workbook.poi.getFontAt(0));
        CTTx tx = tx();
        if (tx != null && tx.isSetRich())
        {
            for (CTTextParagraph paragraph : tx.getRich().getPArray())
            {
                for (CTRegularTextRun run : paragraph.getRArray())
                {
                    CTTextCharacterProperties properties = run.getRPr();
                    if (properties != null)
                    {
                        if (properties.isSetLatin())
                        {
                            font.name = properties.getLatin().getTypeface();
                        }
                        if (properties.isSetSz())
                        {
                            font.size = properties.getSz() / 100.0;
                        }
                        font.bold = properties.isSetB() && properties.getB();
                        font.italic = properties.isSetI() && properties.getI();
                    }
                    return font;
                }
            }
        }
        return font;
    }

    /** No formatting runs are read from chart text. */
    public FontSetting[] characters()
    {
        return null;
    }

    public FontSetting characters(int start, int length)
    {
        return new FontSetting(start, length, getFont());
    }
}
