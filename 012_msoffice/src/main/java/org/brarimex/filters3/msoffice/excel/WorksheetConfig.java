package org.brarimex.filters3.msoffice.excel;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the extraction settings for one worksheet, addressed either by name or by index, plus the
 * column and row configs added after construction.
 */
public class WorksheetConfig
{
    private List<ColumnConfig>  _columns;
    private String              _columnRange;
    private boolean             _columnsConfiguredByRange;
    private int                 _fromColumn;
    private int                 _fromRow;
    private List<RowConfig>     _rows;
    private int                 _toRow;
    private String              _worksheetName;
    private int                 _worksheetIndex;

    /**
     * Contructor. For populating <b>WorksheetConfig</b> you also need to add column and rows configs using
     * <ul>
     * <li><i>{@link #addColumnConfig(ColumnConfig)}</i></li>
     * <li><i>{@link #addRowConfig(RowConfig)}</i></li>
     * </ul>
     * <p>
     * 
     * @param worksheetName
     *            The worksheet name - must not be <b>null</b>.
     * @param fromRow
     *            The from row.
     * @param fromColumn
     *            The from column.
     */
    public WorksheetConfig(String worksheetName, int fromRow, int fromColumn)
    {
        // Name-based construction leaves the worksheet index at its default of 0, so the index is
        // meaningful only for configs built by index.
        this(worksheetName, null, fromRow, fromColumn);
    }

    /**
     * Contructor. For populating <b>WorksheetConfig</b> you also need to add column and rows configs using
     * <ul>
     * <li><i>{@link #addColumnConfig(ColumnConfig)}</i></li>
     * <li><i>{@link #addRowConfig(RowConfig)}</i></li>
     * </ul>
     * <p>
     * 
     * @param worksheetName
     *            The worksheetName - can be <b>null</b>.
     * @param worksheetIndex
     *            The worksheet index - can be <b>null</b>.
     * @param fromRow
     *            The from row.
     * @param fromColumn
     *            The from column.
     */
    private WorksheetConfig(String worksheetName, Integer worksheetIndex, int fromRow, int fromColumn)
    {
        _columns = new ArrayList<>();
        _rows = new ArrayList<>();
        _worksheetName = worksheetName;

        // A null index leaves the int field at 0 rather than failing on unboxing.
        if (worksheetIndex != null)
        {
            _worksheetIndex = worksheetIndex;
        }

        _fromRow = fromRow;
        _fromColumn = fromColumn;

        _columnsConfiguredByRange = false;
        // -1 marks "no end row configured"; isRowEndNumberConfigured relies on this exact value.
        _toRow = -1;
    }

    /**
     * Contructor. For populating <b>WorksheetConfig</b> you also need to add column and rows configs using
     * <ul>
     * <li><i>{@link #addColumnConfig(ColumnConfig)}</i></li>
     * <li><i>{@link #addRowConfig(RowConfig)}</i></li>
     * </ul>
     * <p>
     * 
     * @param worksheetIndex
     *            The worksheet index.
     * @param fromRow
     *            The from row.
     * @param fromColumn
     *            The from column.
     */
    protected WorksheetConfig(int worksheetIndex, int fromRow, int fromColumn)
    {
        this(null, worksheetIndex, fromRow, fromColumn);
    }

    /**
     * Add the specified column config.
     * 
     * @param columnConfig
     *            The column config.
     */
    public void addColumnConfig(ColumnConfig columnConfig)
    {
        List<ColumnConfig> columns = getColumns();

        // Duplicates are detected through ColumnConfig.equals, so what counts as a duplicate
        // depends on that class; a repeated config fails instead of being added twice.
        if (columns.contains(columnConfig))
        {
            throw new RuntimeException(String.format(Messages.getString("WorksheetConfig.0"), //$NON-NLS-1$
                    columnConfig.getSourceColumn()));
        }

        columns.add(columnConfig);
    }

    /**
     * Add the specified row config.
     * 
     * @param rowConfig
     *            The row config.
     */
    public void addRowConfig(RowConfig rowConfig)
    {
        List<RowConfig> rows = getRows();

        // Duplicates are detected through RowConfig.equals; adding an equal row config a second
        // time throws.
        if (rows.contains(rowConfig))
        {
            throw new RuntimeException(String.format(Messages.getString("WorksheetConfig.1"), //$NON-NLS-1$
                    rowConfig.getSourceRow()));
        }

        rows.add(rowConfig);
    }

    /**
     * Helper method to fetch from column.
     * 
     * @return The from column.
     */
    public int fromColumn()
    {
        return _fromColumn;
    }

    /**
     * Helper method to fetch from row.
     * 
     * @return The from row.
     */
    public int fromRow()
    {
        return _fromRow;
    }

    /**
     * Returns list of column configs.
     * 
     * @return The list of column configs.
     */
    public List<ColumnConfig> getColumns()
    {
        // Returns the live list, so callers that add to it directly bypass the duplicate check in
        // addColumnConfig.
        return _columns;
    }

    /**
     * Returns list of row configs.
     * 
     * @return The list of row configs.
     */
    public List<RowConfig> getRows()
    {
        // Returns the live list, so direct additions bypass the duplicate check in addRowConfig.
        return _rows;
    }

    /**
     * Returns worksheet index.
     * 
     * @return The worksheet index.
     */
    public int getWorksheetIndex()
    {
        return _worksheetIndex;
    }

    /**
     * Returns worksheet name.
     * 
     * @return The worksheet name.
     */
    public String getWorksheetName()
    {
        return _worksheetName;
    }

    /**
     * Helper method to set row end number.
     * 
     * @param toRow
     *            The row end number (number).
     */
    public void setToRow(int toRow)
    {
        // Passing -1 turns the end row back into "not configured".
        _toRow = toRow;
    }

    /**
     * Helper method to set worksheet name.
     * 
     * @param worksheetName
     *            The updated worksheet name.
     */
    public void setWorksheetName(String worksheetName)
    {
        _worksheetName = worksheetName;
    }

    /**
     * Helper method to fetch to row.
     * 
     * @return The to row.
     */
    public int toRow()
    {
        return _toRow;
    }

    /**
     * Gets the column range.
     * 
     * @return The column range.
     */
    protected String getColumnRange()
    {
        return _columnRange;
    }

    /**
     * Indicates whether columns are configured by range.
     * 
     * @return The result.
     */
    protected boolean isColumnsConfiguredByRange()
    {
        return _columnsConfiguredByRange;
    }

    /**
     * Indicates whether row end number is configured.
     * 
     * @return The result.
     */
    protected boolean isRowEndNumberConfigured()
    {
        // Any value other than -1, including 0 or other negatives, counts as configured.
        return toRow() != -1;
    }

    /**
     * Helper method to set column range.
     * 
     * @param columnRange
     *            The column range (A, B etc.).
     */
    protected void setColumnRange(String columnRange)
    {
        _columnRange = columnRange;
    }

    /**
     * Helper method to set whether columns are configured by range.
     * 
     * @param columnsConfiguredByRange
     *            <b>true</b> if columns are configured by range. Otherwise <b>false</b>.
     */
    protected void setColumnsConfiguredByRange(boolean columnsConfiguredByRange)
    {
        _columnsConfiguredByRange = columnsConfiguredByRange;
    }
}
