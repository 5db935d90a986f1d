/*
 * Groups the cells of one translation unit: a source cell, one or more target cells, a
 * length-restriction cell and custom-attribute cells keyed by name. The cell fields stay null
 * until set.
 */
package org.brarimex.filters3.msoffice.excel;

import com.aspose.cells.Cell;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CellHolder {

    private Cell _sourceCell;
    private Cell _targetCell;
    private List<Cell> _targetCells;
    private Cell _lengthRestrictionCell;

    /**
     * LinkedHashMap keeps attributes in insertion order; the getter returns this live map, so
     * callers fill it directly.
     */
    private Map<String, Cell> _customAttributes = new LinkedHashMap<String, Cell>();

    CellHolder() {

    }

    protected Cell getLengthRestrictionCell() {

        return _lengthRestrictionCell;

    }

    protected Cell getSourceCell() {

        return _sourceCell;

    }

    protected Cell getTargetCell() {

        return _targetCell;

    }

    protected List<Cell> getTargetCells() {

        return _targetCells;

    }

    protected void setLengthRestrictionCell(Cell lengthRestrictionCell) {

        _lengthRestrictionCell = lengthRestrictionCell;

    }

    protected void setSourceCell(Cell sourceCell) {

        _sourceCell = sourceCell;

    }

    protected void setTargetCell(Cell targetCell) {

        _targetCell = targetCell;

    }

    protected void setTargetCells(List<Cell> targetCells) {

        _targetCells = targetCells;

    }

    Map<String, Cell> getCustomAttributes() {

        return _customAttributes;

    }

}
