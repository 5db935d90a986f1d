// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTRst;

/**
 * One position of a sheet. getType answers 1 empty, 2 number, 4 date, 8 text, 16 boolean, 32 error
 * (for a formula: the type of its cached result).
 */
public class Cell
{
    private final Worksheet _worksheet;
    private final int _row;
    private final int _column;

    Cell(Worksheet worksheet, int row, int column)
    {
        _worksheet = worksheet;
        _row = row;
        _column = column;
    }

    private org.apache.poi.ss.usermodel.Cell poi()
    {
        org.apache.poi.ss.usermodel.Row row = _worksheet.poi.getRow(_row);
        return row == null ? null : row.getCell(_column);
    }

    private org.apache.poi.ss.usermodel.Cell poiCreate()
    {
        org.apache.poi.ss.usermodel.Row row = _worksheet.poi.getRow(_row);
        if (row == null)
        {
            row = _worksheet.poi.createRow(_row);
        }
        org.apache.poi.ss.usermodel.Cell cell = row.getCell(_column);
        return cell != null ? cell : row.createCell(_column);
    }

    public int getRow()
    {
        return _row;
    }

    public int getColumn()
    {
        return _column;
    }

    public Worksheet getWorksheet()
    {
        return _worksheet;
    }

    public int getType()
    {
        org.apache.poi.ss.usermodel.Cell cell = poi();
        if (cell == null)
        {
            return 1;
        }
        CellType type = cell.getCellType();
        if (type == CellType.FORMULA)
        {
            type = cell.getCachedFormulaResultType();
        }
        switch (type)
        {
            case NUMERIC:
                return DateUtil.isCellDateFormatted(cell) ? 4 : 2;
            case STRING:
                return 8;
            case BOOLEAN:
                return 16;
            case ERROR:
                return 32;
            default:
                return 1;
        }
    }

    public Object getValue()
    {
        org.apache.poi.ss.usermodel.Cell cell = poi();
        switch (getType())
        {
            case 2:
                return cell.getNumericCellValue();
            case 4:
                return getDateTimeValue();
            case 8:
                return cell.getStringCellValue();
            case 16:
                return cell.getBooleanCellValue();
            case 32:
                return FormulaError.forInt(cell.getErrorCellValue()).getString();
            default:
                return null;
        }
    }

    /** The value as the sheet shows it. */
    public String getStringValue()
    {
        org.apache.poi.ss.usermodel.Cell cell = poi();
        if (cell == null)
        {
            return "";
        }
        if (!isFormula())
        {
            return _worksheet.workbook.formatter.formatCellValue(cell);
        }
        switch (getType())
        {
            case 2:
            case 4:
                CellStyle style = cell.getCellStyle();
                return _worksheet.workbook.formatter.formatRawCellContents(cell.getNumericCellValue(),
                        style.getDataFormat(), style.getDataFormatString());
            case 16:
                return cell.getBooleanCellValue() ? "TRUE" : "FALSE";
            case 1:
                return "";
            default:
                return String.valueOf(getValue());
        }
    }

    public double getDoubleValue()
    {
        int type = getType();
        return type == 2 || type == 4 ? poi().getNumericCellValue() : 0;
    }

    public int getIntValue()
    {
        return (int) getDoubleValue();
    }

    public DateTime getDateTimeValue()
    {
        return getType() == 4 ? new DateTime(poi().getDateCellValue()) : null;
    }

    public boolean isFormula()
    {
        org.apache.poi.ss.usermodel.Cell cell = poi();
        return cell != null && cell.getCellType() == CellType.FORMULA;
    }

    /** The formula with a leading "=", or null. */
    public String getFormula()
    {
        return isFormula() ? "=" + poi().getCellFormula() : null;
    }

    public void setFormula(String formula)
    {
        poiCreate().setCellFormula(formula.startsWith("=") ? formula.substring(1) : formula);
    }

    /** Sets the value; a formula the cell held is dropped. */
    public void setValue(Object value)
    {
        org.apache.poi.ss.usermodel.Cell cell = poiCreate();
        if (cell.getCellType() == CellType.FORMULA || value == null)
        {
            // setBlank drops the formula; POI's removeFormula on a .xls loses the formatting
            // runs of other text cells when the workbook is written
            cell.setBlank();
        }
        if (value == null)
        {
            return;
        }
        if (value instanceof Number)
        {
            cell.setCellValue(((Number) value).doubleValue());
        }
        else if (value instanceof Boolean)
        {
            cell.setCellValue((Boolean) value);
        }
        else if (value instanceof Date)
        {
            cell.setCellValue((Date) value);
        }
        else
        {
            cell.setCellValue(value.toString());
        }
    }

    /** Sets an array formula over the block of rows and columns that starts at this cell. */
    public void setArrayFormula(String formula, int rowCount, int columnCount)
    {
        if (isInArray())
        {
            _worksheet.poi.removeArrayFormula(poi());
        }
        _worksheet.poi.setArrayFormula(formula.startsWith("=") ? formula.substring(1) : formula,
                new CellRangeAddress(_row, _row + rowCount - 1, _column, _column + columnCount - 1));
    }

    /** Gives the cell the workbook style the given style was read from. */
    public void setStyle(Style style)
    {
        poiCreate().setCellStyle(style.poi);
    }

    public void putValue(String value)
    {
        setValue(value);
    }

    public boolean isInArray()
    {
        org.apache.poi.ss.usermodel.Cell cell = poi();
        return cell != null && cell.isPartOfArrayFormulaGroup();
    }

    /** The block of the array formula the cell belongs to, or null. */
    public CellArea getArrayRange()
    {
        if (!isInArray())
        {
            return null;
        }
        CellRangeAddress range = poi().getArrayFormulaRange();
        CellArea area = new CellArea();
        area.StartRow = range.getFirstRow();
        area.EndRow = range.getLastRow();
        area.StartColumn = range.getFirstColumn();
        area.EndColumn = range.getLastColumn();
        return area;
    }

    /** A copy of the cell's style: changing it does not change the cell. */
    public Style getStyle()
    {
        org.apache.poi.ss.usermodel.Cell cell = poi();
        CellStyle style = cell != null ? cell.getCellStyle() : _worksheet.workbook.poi.getCellStyleAt(0);
        return new Style(PoiText.font(_worksheet.workbook, cellFont()), style);
    }

    public Style getDisplayStyle()
    {
        // This stub returns the stored style only, unlike Aspose, whose display style also
        // reflects conditional formatting.
        return getStyle();
    }

    public boolean isStyleSet()
    {
        org.apache.poi.ss.usermodel.Cell cell = poi();
        return cell != null && cell.getCellStyle().getIndex() != 0;
    }

    public Validation getValidation()
    {
        return _worksheet.getValidations().find(_row, _column);
    }

    /** The formatting runs of a text cell, null when it has none. */
    public FontSetting[] getCharacters()
    {
        if (getType() != 8 || isFormula())
        {
            return null;
        }
        List<FontSetting> runs = PoiText.runs(_worksheet.workbook, poi().getRichStringCellValue(), cellFont());
        return runs.isEmpty() ? null : runs.toArray(new FontSetting[0]);
    }

    /** The formatting of a stretch of the text; changes made to its font are written into the cell. */
    public FontSetting characters(int start, int length)
    {
        Font font = PoiText.fontAt(_worksheet.workbook, poi().getRichStringCellValue(), start, cellFont());
        font.onChange = f -> {
            RichTextString text = poi().getRichStringCellValue();
            if (text instanceof XSSFRichTextString)
            {
                // the string may be shared with other cells: format a copy
                text = new XSSFRichTextString((CTRst) ((XSSFRichTextString) text).getCTRst().copy());
            }
            text.applyFont(start, start + length, f.toPoi(_worksheet.workbook));
            poi().setCellValue(text);
        };
        return new FontSetting(start, length, font);
    }

    private org.apache.poi.ss.usermodel.Font cellFont()
    {
        org.apache.poi.ss.usermodel.Cell cell = poi();
        CellStyle style = cell != null ? cell.getCellStyle() : _worksheet.workbook.poi.getCellStyleAt(0);
        return _worksheet.workbook.poi.getFontAt(style.getFontIndex());
    }
}
