/*
 * Does the same array-formula rewriting as the list-based handler, but remembers only one array
 * range: the one recorded last. A cell in an array counts as processed only when its range equals
 * that last range. This relies on an array's cells being visited one after another; if cells of
 * another array come between, the earlier array is treated as new again. addNewFormulaRange writes
 * the formula from the range's top-left cell and replaces the remembered range.
 */
package org.brarimex.filters3.msoffice.excel;

import com.aspose.cells.Cell;
import com.aspose.cells.CellArea;
import com.aspose.cells.Cells;

import org.brarimex.filters3.extraction.ExtractionSupport;

public class ExcelFormulaUnderFourteenVersionHandler extends ExcelFormulaHandler
{
    /**
     * Holds a single range, replaced by each call to addNewFormulaRange.
     */
    private CellArea _lastProcessedFormulaArrayRange = new CellArea();

    ExcelFormulaUnderFourteenVersionHandler(ExtractionSupport extractionSupport)
    {
        super(extractionSupport);
    }

    private CellArea getLastProcessedFormulaArrayRange()
    {   
        return _lastProcessedFormulaArrayRange;
    }

    private void setLastProcessedFormulaArrayRange(CellArea lastFormulaArrayRange)
    {
        this._lastProcessedFormulaArrayRange = lastFormulaArrayRange;
    }

    @Override
    protected void addNewFormulaRange(Cell cell, String newFormula)
    {
        if (newFormula != null)
        {
            CellArea formulaArrayRange = cell.getArrayRange();
            int startRow = formulaArrayRange.StartRow;
            int startColumn = formulaArrayRange.StartColumn;
            // Inclusive bounds: a range from column 1 to column 3 yields a column count of 3.
            int rowCount = (formulaArrayRange.EndRow - startRow) + 1;
            int columnCount = (formulaArrayRange.EndColumn - startColumn) + 1;
            Cells cells = cell.getWorksheet().getCells();
            cells.get(startRow, startColumn).setArrayFormula(newFormula, rowCount, columnCount);
        }

        setLastProcessedFormulaArrayRange(cell.getArrayRange());
    }

    @Override
    protected boolean cellIsInAlreadyProcessedArray(Cell sourceCell, boolean isInWriter)
    {
        CellArea lastFormulaArrayRange = getLastProcessedFormulaArrayRange();

        if (!sourceCell.isInArray())
        {
            return false;
        }
        else if (!((Object) lastFormulaArrayRange).equals(sourceCell.getArrayRange()))
        {
            // The writer records the range so the remaining cells of the array are skipped.
            if (isInWriter)
            {
                addNewFormulaRange(sourceCell, null);
            }

            return false;
        }

        return true;
    }

    @Override
    protected void setFormulaOnCell(Cell cell, String formula)
    {
        if (!cell.isInArray())
        {
            cell.setFormula(formula);
        }
        else if (!((Object) getLastProcessedFormulaArrayRange()).equals(cell.getArrayRange()))
        {
            addNewFormulaRange(cell, formula);
        }
    }
}
