// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

import org.apache.poi.hslf.usermodel.HSLFTableCell;
import org.apache.poi.sl.usermodel.TableCell;
import org.apache.poi.sl.usermodel.TableShape;
import org.apache.poi.xslf.usermodel.XSLFTableCell;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTableCell;

/** A table; a merged cell is reported at every grid position it covers, as the first one. */
class Table extends Shape implements ITable {
    private final TableShape<?, ?> table;
    private ICell[][] cells;

    Table(Sheet sheet, TableShape<?, ?> table) {
        super(sheet, table);
        this.table = table;
    }

    @Override
    public IRowCollection getRows() {
        final int rows = table.getNumberOfRows();
        // Unlike Aspose, whose IRowCollection also hands out the rows themselves, this collection
        // only reports the row count, read once when getRows is called.
        return new IRowCollection() {
            public int size() {
                return rows;
            }
        };
    }

    @Override
    public IColumnCollection getColumns() {
        final int columns = table.getNumberOfColumns();
        // As with rows, only the column count read here is reported, while Aspose's
        // IColumnCollection also gives the columns.
        return new IColumnCollection() {
            public int size() {
                return columns;
            }
        };
    }

    @Override
    public ICell get_Item(int columnIndex, int rowIndex) {
        if (cells == null) {
            cells = new ICell[table.getNumberOfRows()][table.getNumberOfColumns()];
        }
        if (cells[rowIndex][columnIndex] == null) {
            int firstColumn = columnIndex;
            int firstRow = rowIndex;
            while (firstColumn > 0 && merged(firstRow, firstColumn, true)) {
                firstColumn--;
            }
            while (firstRow > 0 && merged(firstRow, firstColumn, false)) {
                firstRow--;
            }
            if (firstRow != rowIndex || firstColumn != columnIndex) {
                cells[rowIndex][columnIndex] = get_Item(firstColumn, firstRow);
            } else {
                cells[rowIndex][columnIndex] = new Cell(table.getCell(rowIndex, columnIndex), rowIndex, columnIndex);
            }
        }
        return cells[rowIndex][columnIndex];
    }

    /** Whether the position is covered by the cell to its left (or above): a:tc hMerge/vMerge, or no .ppt cell. */
    private boolean merged(int row, int column, boolean horizontal) {
        TableCell<?, ?> cell = table.getCell(row, column);
        if (cell instanceof XSLFTableCell) {
            CTTableCell ct = (CTTableCell) ((XSLFTableCell) cell).getXmlObject();
            return horizontal ? ct.getHMerge() : ct.getVMerge();
        }
        if (cell != null) {
            return false;
        }
        TableCell<?, ?> before = horizontal ? table.getCell(row, column - 1) : table.getCell(row - 1, column);
        return before == null || (horizontal ? before.getGridSpan() > 1 : before.getRowSpan() > 1);
    }

    private class Cell implements ICell {
        private final TableCell<?, ?> cell;
        private final int row;
        private final int column;
        private ITextFrame textFrame;

        Cell(TableCell<?, ?> cell, int row, int column) {
            this.cell = cell;
            this.row = row;
            this.column = column;
        }

        @Override
        public int getFirstRowIndex() {
            return row;
        }

        @Override
        public int getFirstColumnIndex() {
            return column;
        }

        @Override
        public ITextFrame getTextFrame() {
            if (cell == null) {
                return null;
            }
            if (textFrame == null) {
                textFrame = cell instanceof HSLFTableCell ? HslfText.frame(sheet, (HSLFTableCell) cell)
                        : textFrame(sheet, ((XSLFTableCell) cell).getTextParagraphs());
            }
            return textFrame;
        }
    }
}
