// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xslf.usermodel.XSLFTableCell;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTableCell;

/** A table; a merged cell is reported at every grid position it covers, as the first one. */
class Table extends Shape implements ITable {
    private final XSLFTable table;
    private ICell[][] cells;

    Table(Sheet sheet, XSLFTable table) {
        super(sheet, table);
        this.table = table;
    }

    @Override
    public IRowCollection getRows() {
        final int rows = table.getNumberOfRows();
        return new IRowCollection() {
            public int size() {
                return rows;
            }
        };
    }

    @Override
    public IColumnCollection getColumns() {
        final int columns = table.getNumberOfColumns();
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
            while (firstColumn > 0 && ct(firstRow, firstColumn).getHMerge()) {
                firstColumn--;
            }
            while (firstRow > 0 && ct(firstRow, firstColumn).getVMerge()) {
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

    private CTTableCell ct(int row, int column) {
        XSLFTableCell cell = table.getCell(row, column);
        return cell == null ? CTTableCell.Factory.newInstance() : (CTTableCell) cell.getXmlObject();
    }

    private class Cell implements ICell {
        private final XSLFTableCell cell;
        private final int row;
        private final int column;
        private ITextFrame textFrame;

        Cell(XSLFTableCell cell, int row, int column) {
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
                textFrame = textFrame(sheet, cell.getTextParagraphs());
            }
            return textFrame;
        }
    }
}
