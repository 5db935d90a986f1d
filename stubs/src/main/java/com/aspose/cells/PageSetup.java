// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

import org.apache.poi.ss.usermodel.HeaderFooter;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTHeaderFooter;

/**
 * Header and footer sections 0 left, 1 center, 2 right, as the raw text with its "&" codes; null
 * when a section is empty. A .xls has only the default header and footer.
 */
public class PageSetup
{
    private final Sheet _sheet;

    PageSetup(Sheet sheet)
    {
        _sheet = sheet;
    }

    private static String get(HeaderFooter headerFooter, int section)
    {
        if (headerFooter == null)
        {
            return null;
        }
        String text = section == 0 ? headerFooter.getLeft() : section == 1 ? headerFooter.getCenter()
                : headerFooter.getRight();
        return text == null || text.isEmpty() ? null : text;
    }

    private static void set(HeaderFooter headerFooter, int section, String text)
    {
        if (headerFooter == null)
        {
            return;
        }
        if (section == 0)
        {
            headerFooter.setLeft(text);
        }
        else if (section == 1)
        {
            headerFooter.setCenter(text);
        }
        else
        {
            headerFooter.setRight(text);
        }
    }

    private XSSFSheet xssf()
    {
        return _sheet instanceof XSSFSheet ? (XSSFSheet) _sheet : null;
    }

    private CTHeaderFooter ct()
    {
        XSSFSheet sheet = xssf();
        return sheet != null && sheet.getCTWorksheet().isSetHeaderFooter() ? sheet.getCTWorksheet().getHeaderFooter()
                : null;
    }

    public boolean isHFDiffFirst()
    {
        return ct() != null && ct().getDifferentFirst();
    }

    public boolean isHFDiffOddEven()
    {
        return ct() != null && ct().getDifferentOddEven();
    }

    public String getHeader(int section)
    {
        return get(_sheet.getHeader(), section);
    }

    public void setHeader(int section, String text)
    {
        set(_sheet.getHeader(), section, text);
    }

    public String getFooter(int section)
    {
        return get(_sheet.getFooter(), section);
    }

    public void setFooter(int section, String text)
    {
        set(_sheet.getFooter(), section, text);
    }

    public String getEvenHeader(int section)
    {
        return xssf() == null ? null : get(xssf().getEvenHeader(), section);
    }

    public void setEvenHeader(int section, String text)
    {
        set(xssf() == null ? null : xssf().getEvenHeader(), section, text);
    }

    public String getEvenFooter(int section)
    {
        return xssf() == null ? null : get(xssf().getEvenFooter(), section);
    }

    public void setEvenFooter(int section, String text)
    {
        set(xssf() == null ? null : xssf().getEvenFooter(), section, text);
    }

    public String getFirstPageHeader(int section)
    {
        return xssf() == null ? null : get(xssf().getFirstHeader(), section);
    }

    public void setFirstPageHeader(int section, String text)
    {
        set(xssf() == null ? null : xssf().getFirstHeader(), section, text);
    }

    public String getFirstPageFooter(int section)
    {
        return xssf() == null ? null : get(xssf().getFirstFooter(), section);
    }

    public void setFirstPageFooter(int section, String text)
    {
        set(xssf() == null ? null : xssf().getFirstFooter(), section, text);
    }

    /**
     * All four arguments are ignored and a new Picture without data is returned on every call,
     * unlike Aspose.Cells, which looks up the picture of the named header or footer section.
     */
    public Picture getPicture(boolean isFirst, boolean isEven, boolean isHeader, int section)
    {
        return new Picture();
    }

    /** The picture stays where it is; its "&G" code is kept in the section text. */
    public void setPicture(boolean isFirst, boolean isEven, boolean isHeader, int section, byte[] data)
    {
    }

    /** 0 landscape, 1 portrait. */
    public int getOrientation()
    {
        return _sheet.getPrintSetup().getLandscape() ? 0 : 1;
    }

    public void setOrientation(int orientation)
    {
        _sheet.getPrintSetup().setLandscape(orientation == 0);
    }
}
