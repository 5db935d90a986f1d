package org.brarimex.filters3.msoffice.excel;

/**
 * Column mapping for a worksheet; -1 in target or length-restriction column means "not
 * configured".
 */
public class ColumnConfig {
    private int _sourceColumn;
    private int _targetColumn;
    private int _lengthRestrictionColumn;

    public ColumnConfig(int source) {
        this(source, -1);
    }

    public ColumnConfig(int source, int target) {
        _sourceColumn = source;
        _targetColumn = target;
        _lengthRestrictionColumn = -1;
    }

    /**
     * Equality and hash use only the source column, so a set or map keeps one config per source
     * column regardless of target or length column.
     */
    @Override
    public boolean equals(Object object) {
        if (object == null || !(object instanceof ColumnConfig)) {
            return false;
        }
        ColumnConfig columnConfig = (ColumnConfig) object;
        int sourceColumn = columnConfig.getSourceColumn();
        return _sourceColumn == sourceColumn;
    }

    public int getLengthRestrictionColumn() {
        return _lengthRestrictionColumn;
    }

    /**
     * Returns source column.
     *
     * @return source column
     */
    public int getSourceColumn() {
        return _sourceColumn;
    }

    /**
     * Returns target column.
     *
     * @return target column
     */
    public int getTargetColumn() {
        return _targetColumn;
    }

    /**
     * Kept consistent with equals, which compares only the source column.
     */
    @Override
    public int hashCode() {
        return _sourceColumn;
    }

    /**
     * A config built with the one-argument constructor has no target.
     */
    public boolean hasTarget() {
        return _targetColumn != -1;
    }

    /**
     * Returns true is configuration has restriction length column configured.
     *
     * @return true is configuration has restriction length column configured
     */
    protected boolean isLengthRestrictionColumnConfigured() {
        return getLengthRestrictionColumn() != -1;
    }

    public void setLengthRestrictionColumn(int lengthRestrictionColumn) {
        _lengthRestrictionColumn = lengthRestrictionColumn;
    }

    /**
     * Sets source column to specified value.
     *
     * @param col source column
     */
    public void setSourceColumn(int col) {
        _sourceColumn = col;
    }

    /**
     * Sets target column to specified value.
     *
     * @param col target column
     */
    public void setTargetColumn(int col) {
        _targetColumn = col;
    }
}
