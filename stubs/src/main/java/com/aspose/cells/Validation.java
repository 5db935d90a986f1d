// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.util.CellRangeAddress;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDataValidation;

/**
 * A data validation of a sheet. getType follows POI's ValidationType (3 is a list). Formula1 of a
 * literal list is its items joined with ","; any other formula starts with "=". Changes are written
 * into .xlsx; a .xls keeps its validation texts, as POI cannot change them there.
 */
public class Validation
{
    private final DataValidation _poi;
    private final CTDataValidation _ct;

    Validation(DataValidation poi, CTDataValidation ct)
    {
        _poi = poi;
        _ct = ct;
    }

    boolean covers(int row, int column)
    {
        for (CellRangeAddress range : _poi.getRegions().getCellRangeAddresses())
        {
            if (range.isInRange(row, column))
            {
                return true;
            }
        }
        return false;
    }

    public int getType()
    {
        return _poi.getValidationConstraint().getValidationType();
    }

    public boolean getInCellDropDown()
    {
        // in .xlsx showDropDown="1" hides the arrow; POI answers the other way round there
        boolean hidden = _ct != null ? _ct.getShowDropDown() : _poi.getSuppressDropDownArrow();
        return getType() == DataValidationConstraint.ValidationType.LIST && !hidden;
    }

    public String getInputTitle()
    {
        return _poi.getPromptBoxTitle();
    }

    public void setInputTitle(String value)
    {
        _poi.createPromptBox(value, _poi.getPromptBoxText());
    }

    public String getInputMessage()
    {
        return _poi.getPromptBoxText();
    }

    public void setInputMessage(String value)
    {
        _poi.createPromptBox(_poi.getPromptBoxTitle(), value);
    }

    public String getErrorTitle()
    {
        return _poi.getErrorBoxTitle();
    }

    public void setErrorTitle(String value)
    {
        _poi.createErrorBox(value, _poi.getErrorBoxText());
    }

    public String getErrorMessage()
    {
        return _poi.getErrorBoxText();
    }

    public void setErrorMessage(String value)
    {
        _poi.createErrorBox(_poi.getErrorBoxTitle(), value);
    }

    public String getFormula1()
    {
        DataValidationConstraint constraint = _poi.getValidationConstraint();
        if (constraint.getExplicitListValues() != null)
        {
            return String.join(",", constraint.getExplicitListValues());
        }
        return constraint.getFormula1() == null ? null : "=" + constraint.getFormula1();
    }

    /** A value without "=" becomes a literal list. */
    public void setFormula1(String value)
    {
        if (_ct != null)
        {
            _ct.setFormula1(value.startsWith("=") ? value.substring(1) : "\"" + value + "\"");
        }
    }
}
