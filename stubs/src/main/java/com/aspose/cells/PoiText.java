// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.openxmlformats.schemas.drawingml.x2006.main.CTRegularTextRun;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextBody;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextParagraph;

/** Reads fonts and formatting runs of POI text. */
final class PoiText
{
    private PoiText()
    {
    }

    static Font font(Workbook workbook, org.apache.poi.ss.usermodel.Font poi)
    {
        Font font = new Font();
        font.name = poi.getFontName();
        font.size = poi.getFontHeight() / 20.0;
        font.bold = poi.getBold();
        font.italic = poi.getItalic();
        font.strikeout = poi.getStrikeout();
        font.superscript = poi.getTypeOffset() == org.apache.poi.ss.usermodel.Font.SS_SUPER;
        font.subscript = poi.getTypeOffset() == org.apache.poi.ss.usermodel.Font.SS_SUB;
        font.underline = Font.underlineOf(poi.getUnderline());
        if (poi instanceof XSSFFont)
        {
            XSSFColor color = ((XSSFFont) poi).getXSSFColor();
            byte[] rgb = color == null ? null : color.getRGB();
            if (rgb != null)
            {
                font.color = Color.fromArgb(rgb[0], rgb[1], rgb[2]);
            }
        }
        else
        {
            HSSFColor color = ((HSSFFont) poi).getHSSFColor((HSSFWorkbook) workbook.poi);
            if (color != null)
            {
                short[] rgb = color.getTriplet();
                font.color = Color.fromArgb(rgb[0], rgb[1], rgb[2]);
            }
        }
        return font;
    }

    /** The formatting runs of the text, empty when it has none. */
    static List<FontSetting> runs(Workbook workbook, RichTextString text, org.apache.poi.ss.usermodel.Font base)
    {
        List<FontSetting> runs = new ArrayList<>();
        int count = text == null ? 0 : text.numFormattingRuns();
        if (count == 0)
        {
            return runs;
        }
        int first = text.getIndexOfFormattingRun(0);
        if (first > 0)
        {
            runs.add(new FontSetting(0, first, font(workbook, base)));
        }
        for (int i = 0; i < count; i++)
        {
            int start = text.getIndexOfFormattingRun(i);
            int end = i + 1 < count ? text.getIndexOfFormattingRun(i + 1) : text.length();
            if (end > start)
            {
                Font font = font(workbook, runFont(workbook, text, i, base));
                if (font.name == null)
                {
                    font.name = base.getFontName();
                }
                runs.add(new FontSetting(start, end - start, font));
            }
        }
        return runs;
    }

    /** A detached copy of the font at the given index of the text. */
    static Font fontAt(Workbook workbook, RichTextString text, int index, org.apache.poi.ss.usermodel.Font base)
    {
        for (FontSetting run : runs(workbook, text, base))
        {
            if (index >= run.getStartIndex() && index < run.getStartIndex() + run.getLength())
            {
                return run.getFont();
            }
        }
        return font(workbook, base);
    }

    private static org.apache.poi.ss.usermodel.Font runFont(Workbook workbook, RichTextString text, int run,
            org.apache.poi.ss.usermodel.Font base)
    {
        if (text instanceof XSSFRichTextString)
        {
            XSSFFont font = ((XSSFRichTextString) text).getFontOfFormattingRun(run);
            return font != null ? font : base;
        }
        short index = ((HSSFRichTextString) text).getFontOfFormattingRun(run);
        return index == HSSFRichTextString.NO_FONT ? base : workbook.poi.getFontAt(index);
    }

    /**
     * Writes the lines of the text (split at "\n") into the paragraphs of a DrawingML text body.
     * Each paragraph keeps its properties and its first run; further runs, fields and breaks go.
     */
    static void setParagraphs(CTTextBody body, String text)
    {
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++)
        {
            CTTextParagraph paragraph;
            if (i < body.sizeOfPArray())
            {
                paragraph = body.getPArray(i);
            }
            else
            {
                paragraph = body.addNewP();
                if (i > 0)
                {
                    paragraph.set(body.getPArray(i - 1));
                }
            }
            while (paragraph.sizeOfFldArray() > 0)
            {
                paragraph.removeFld(0);
            }
            while (paragraph.sizeOfBrArray() > 0)
            {
                paragraph.removeBr(0);
            }
            CTRegularTextRun run = paragraph.sizeOfRArray() > 0 ? paragraph.getRArray(0) : paragraph.addNewR();
            while (paragraph.sizeOfRArray() > 1)
            {
                paragraph.removeR(1);
            }
            run.setT(lines[i]);
        }
        while (body.sizeOfPArray() > lines.length)
        {
            body.removeP(lines.length);
        }
    }
}
