/*
 * Rewrites formulas on worksheet cells and treats each array formula as one unit. A plain cell
 * gets its formula directly. The first cell met in an array writes the formula across the whole
 * array range, and that range is recorded. All recorded ranges stay in a list, so later cells of
 * any recorded array are skipped, however many other arrays came in between.
 */
package org.brarimex.filters3.msoffice.excel;

import com.aspose.cells.Cell;
import com.aspose.cells.CellArea;
import com.aspose.cells.Cells;

import java.util.ArrayList;

import org.brarimex.filters3.extraction.ExtractionSupport;

public class ExcelFormulaOverThirteenVersionHandler extends ExcelFormulaHandler
{
    /**
     * Ranges of arrays already handled; entries are only ever added, never removed.
     */
    private ArrayList<CellArea> _arrayRanges = new ArrayList<CellArea>();

    ExcelFormulaOverThirteenVersionHandler(ExtractionSupport extractionSupport)
    {
        super(extractionSupport);
    }

    private ArrayList<CellArea> getArrayRanges()
    {   
        return _arrayRanges;
    }

    @Override
    protected void addNewFormulaRange(Cell cell, String newFormula)
    {
        if (newFormula != null)
        {
            CellArea formulaArrayRange = cell.getArrayRange();
            int startRow = formulaArrayRange.StartRow;
            int startColumn = formulaArrayRange.StartColumn;
            // End bounds are inclusive, so StartRow 2 and EndRow 4 give a row count of 3.
            int rowCount = (formulaArrayRange.EndRow - startRow) + 1;
            int columnCount = (formulaArrayRange.EndColumn - startColumn) + 1;
            Cells cells = cell.getWorksheet().getCells();
            cells.get(startRow, startColumn).setArrayFormula(newFormula, rowCount, columnCount);
        }
        
        // Recorded even for a null formula, so later cells of the same array report as already
        // processed.
        getArrayRanges().add(cell.getArrayRange());
    }

    @Override
    protected boolean cellIsInAlreadyProcessedArray(Cell sourceCell, boolean isInWriter)
    {
        if (!sourceCell.isInArray())
        {
            return false;
        }
        else if (!getArrayRanges().contains(sourceCell.getArrayRange()))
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
        else if (!getArrayRanges().contains(cell.getArrayRange()))
        {
            addNewFormulaRange(cell, formula);
        }
    }
}
