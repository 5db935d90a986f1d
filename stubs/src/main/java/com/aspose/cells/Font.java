// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

import java.util.function.Consumer;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;

/**
 * A font read from the workbook. A font handed out for a stretch of text (characters(start,
 * length)) writes every change back into that stretch; any other font is a detached copy.
 * getUnderline answers 0 none, 1 single, 2 double, 3 single accounting, 4 double accounting.
 */
public class Font
{
    private static final byte[] POI_UNDERLINE = { org.apache.poi.ss.usermodel.Font.U_NONE,
            org.apache.poi.ss.usermodel.Font.U_SINGLE, org.apache.poi.ss.usermodel.Font.U_DOUBLE,
            org.apache.poi.ss.usermodel.Font.U_SINGLE_ACCOUNTING,
            org.apache.poi.ss.usermodel.Font.U_DOUBLE_ACCOUNTING };

    String name;
    double size;
    boolean bold;
    boolean italic;
    boolean strikeout;
    boolean superscript;
    boolean subscript;
    int underline;
    Color color = Color.fromArgb(0, 0, 0);
    Consumer<Font> onChange;

    static int underlineOf(byte poiUnderline)
    {
        for (int i = 0; i < POI_UNDERLINE.length; i++)
        {
            if (POI_UNDERLINE[i] == poiUnderline)
            {
                return i;
            }
        }
        return 0;
    }

    private void changed(boolean differs)
    {
        if (differs && onChange != null)
        {
            onChange.accept(this);
        }
    }

    public String getName()
    {
        return name;
    }

    public void setName(String value)
    {
        boolean differs = value != null && !value.equals(name);
        name = value;
        changed(differs);
    }

    public double getDoubleSize()
    {
        return size;
    }

    public void setDoubleSize(double value)
    {
        boolean differs = value != size;
        size = value;
        changed(differs);
    }

    public Color getColor()
    {
        return color;
    }

    public void setColor(Color value)
    {
        boolean differs = !value.equals(color);
        color = value;
        changed(differs);
    }

    public boolean isBold()
    {
        return bold;
    }

    public void setBold(boolean value)
    {
        boolean differs = value != bold;
        bold = value;
        changed(differs);
    }

    public boolean isItalic()
    {
        return italic;
    }

    public void setItalic(boolean value)
    {
        boolean differs = value != italic;
        italic = value;
        changed(differs);
    }

    public boolean isStrikeout()
    {
        return strikeout;
    }

    public void setStrikeout(boolean value)
    {
        boolean differs = value != strikeout;
        strikeout = value;
        changed(differs);
    }

    public boolean isSuperscript()
    {
        return superscript;
    }

    public void setSuperscript(boolean value)
    {
        boolean differs = value != superscript;
        superscript = value;
        changed(differs);
    }

    public boolean isSubscript()
    {
        return subscript;
    }

    public void setSubscript(boolean value)
    {
        boolean differs = value != subscript;
        subscript = value;
        changed(differs);
    }

    public int getUnderline()
    {
        return underline;
    }

    public void setUnderline(int value)
    {
        boolean differs = value != underline;
        underline = value;
        changed(differs);
    }

    /** The workbook font with these attributes; one is added when the workbook has none. */
    org.apache.poi.ss.usermodel.Font toPoi(Workbook workbook)
    {
        org.apache.poi.ss.usermodel.Workbook poi = workbook.poi;
        // a .xls numbers its fonts without index 4
        boolean xls = poi instanceof HSSFWorkbook;
        for (int i = 0; i < poi.getNumberOfFontsAsInt() + (xls ? 1 : 0); i++)
        {
            if (xls && i == 4)
            {
                continue;
            }
            org.apache.poi.ss.usermodel.Font font = poi.getFontAt(i);
            Font known = PoiText.font(workbook, font);
            if (known.name != null && known.name.equals(name) && known.size == size && known.bold == bold
                    && known.italic == italic && known.strikeout == strikeout && known.superscript == superscript
                    && known.subscript == subscript && known.underline == underline && known.color.equals(color))
            {
                return font;
            }
        }
        org.apache.poi.ss.usermodel.Font font = poi.createFont();
        font.setFontName(name);
        font.setFontHeight((short) Math.round(size * 20));
        font.setBold(bold);
        font.setItalic(italic);
        font.setStrikeout(strikeout);
        font.setTypeOffset(superscript ? org.apache.poi.ss.usermodel.Font.SS_SUPER
                : subscript ? org.apache.poi.ss.usermodel.Font.SS_SUB : org.apache.poi.ss.usermodel.Font.SS_NONE);
        font.setUnderline(POI_UNDERLINE[underline >= 0 && underline < POI_UNDERLINE.length ? underline : 1]);
        if (font instanceof XSSFFont)
        {
            ((XSSFFont) font).setColor(new XSSFColor(new byte[] { color.getR(), color.getG(), color.getB() }, null));
        }
        else
        {
            font.setColor(((HSSFWorkbook) poi).getCustomPalette()
                    .findSimilarColor(color.getR(), color.getG(), color.getB()).getIndex());
        }
        return font;
    }
}
