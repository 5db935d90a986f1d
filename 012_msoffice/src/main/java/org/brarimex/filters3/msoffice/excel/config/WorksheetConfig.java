/*
 * Describes which part of one worksheet to process: the sheet, known by name or by index, a start
 * row and column, an optional end row, explicit column and row mappings and an optional
 * custom-attribute row. Column and row configs are added one at a time, and each is rejected if
 * its source number is already present. Unset values are marked by a null fromRow and a toRow of
 * -1.
 */
package org.brarimex.filters3.msoffice.excel.config;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.filters3.msoffice.excel.Messages;

public class WorksheetConfig {

    private List<ColumnConfig> _columns = new ArrayList<>();

    private int _fromColumn;

    private Integer _fromRow;

    private int _toRow;

    private CustomAttribute _customAttributeRow;

    private List<RowConfig> _rows = new ArrayList<>();

    private String _worksheetName;

    private int _worksheetIndex;

    private boolean _columnsConfiguredByRange;

    private String _columnRange;

    /**
     * Identifies the sheet by name and leaves the index at zero; a null fromRow leaves the start
     * row unconfigured.
     */
    public WorksheetConfig(String worksheetName, Integer fromRow, int fromColumn) {
        this(worksheetName, null, fromRow, fromColumn);
    }

    /**
     * A null index or fromRow leaves that field at its default of zero or null.
     */
    private WorksheetConfig(String worksheetName, Integer worksheetIndex, Integer fromRow, int fromColumn) {
        _worksheetName = worksheetName;
        if (worksheetIndex != null) {
            _worksheetIndex = worksheetIndex;
        }
        if (fromRow != null) {
            _fromRow = fromRow;
        }
        _fromColumn = fromColumn;
        _columnsConfiguredByRange = false;
        _toRow = -1;
    }

    /**
     * Identifies the sheet by index and leaves the name null; the int fromRow is boxed, so
     * isRowFromNumberConfigured is always true here.
     */
    protected WorksheetConfig(int worksheetIndex, int fromRow, int fromColumn) {
        this(null, worksheetIndex, fromRow, fromColumn);
    }

    /**
     * contains relies on ColumnConfig.equals, so duplicates are judged by source column only. A
     * second config for column 2 throws a RuntimeException whose bundle message is formatted with
     * 2, and the list stays unchanged.
     */
    public void addColumnConfig(ColumnConfig columnConfig) {
        List<ColumnConfig> columns = getColumns();
        if (columns.contains(columnConfig)) {
            throw new RuntimeException(
                    String.format(Messages.getString("WorksheetConfig.0"), columnConfig.getSourceColumn()));
        }

        columns.add(columnConfig);
    }

    /**
     * Same rule as addColumnConfig: a repeated source row throws, and the list stays unchanged.
     */
    public void addRowConfig(RowConfig rowConfig) {
        List<RowConfig> rows = getRows();
        if (rows.contains(rowConfig)) {
            throw new RuntimeException(String.format(Messages.getString("WorksheetConfig.1"), rowConfig.getSourceRow()));
        }

        rows.add(rowConfig);
    }

    public int fromColumn() {
        return _fromColumn;
    }

    public Integer fromRow() {
        return _fromRow;
    }

    public List<ColumnConfig> getColumns() {
        return _columns;
    }

    public List<RowConfig> getRows() {
        return _rows;
    }

    public int getWorksheetIndex() {
        return _worksheetIndex;
    }

    public String getWorksheetName() {
        return _worksheetName;
    }

    public boolean isRowEndNumberConfigured() {
        return toRow() != -1;
    }

    public boolean isRowFromNumberConfigured() {
        return fromRow() != null;
    }

    public void setToRow(int toRow) {
        _toRow = toRow;
    }

    public void setWorksheetName(String worksheetName) {
        _worksheetName = worksheetName;
    }

    public int toRow() {
        return _toRow;
    }

    protected String getColumnRange() {
        return _columnRange;
    }

    protected boolean isColumnsConfiguredByRange() {
        return _columnsConfiguredByRange;
    }

    protected void setColumnRange(String columnRange) {
        _columnRange = columnRange;
    }

    protected void setColumnsConfiguredByRange(boolean columnsConfiguredByRange) {
        _columnsConfiguredByRange = columnsConfiguredByRange;
    }

    public CustomAttribute getCustomAttributeRow() {
        return _customAttributeRow;
    }

    /**
     * Replaces any earlier attribute row instead of adding a second one.
     */
    public void setCustomAttributeRow(String attributeName, Integer rowIndex) {
        _customAttributeRow = new CustomAttribute(attributeName, rowIndex);
    }

    public boolean isCustomAttributeRowConfigured() {
        return getCustomAttributeRow() != null;
    }

}
