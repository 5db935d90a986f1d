/*
 * Describes how one spreadsheet source column maps either to a single target column index or to a
 * list of locale-tagged TargetColumn entries, with an optional length-restriction column and named
 * custom-attribute columns. Identity rests on the source column alone, so WorksheetConfig can spot
 * a repeated column through a list contains check.
 */
package org.brarimex.filters3.msoffice.excel.config;

import java.util.ArrayList;
import java.util.List;

public class ColumnConfig {

    private int _sourceColumn;

    private int _targetColumn;

    private List<TargetColumn> _targetColumns;

    private int _lengthRestrictionColumn;

    private List<CustomAttribute> _customAttributes;

    public ColumnConfig(int source) {
        // -1 marks "no target", which hasTarget tests for.
        this(source, -1);
    }

    public ColumnConfig(int source, int target) {
        _sourceColumn = source;
        _targetColumn = target;
        // -1 marks "no length-restriction column", which isLengthRestrictionColumnConfigured tests
        // for.
        _lengthRestrictionColumn = -1;
        _customAttributes = new ArrayList<>();

    }

    /**
     * For a source column that feeds several locale-specific columns; hasTargets reports whether
     * this list holds any entries.
     */
    public ColumnConfig(int source, List<TargetColumn> targetColumns) {
        _sourceColumn = source;
        _targetColumns = targetColumns;
        _lengthRestrictionColumn = -1;
        _customAttributes = new ArrayList<>();
    }

    /**
     * Two configs are equal when their source columns match, whatever their targets, so
     * ColumnConfig(3, 5) equals ColumnConfig(3); hashCode returns the source column to stay
     * consistent with this.
     */
    @Override
    public boolean equals(Object object) {
        if (object == null || !(object instanceof ColumnConfig)) {
            return false;
        }

        ColumnConfig other = (ColumnConfig) object;

        int otherSourceColumn = other.getSourceColumn();

        return _sourceColumn == otherSourceColumn;
    }

    public List<CustomAttribute> getCustomAttributeColumns() {
        return _customAttributes;
    }

    public int getLengthRestrictionColumn() {
        return _lengthRestrictionColumn;
    }

    public int getSourceColumn() {
        return _sourceColumn;
    }

    public int getTargetColumn() {
        return _targetColumn;
    }

    public List<TargetColumn> getTargetColumns() {
        return _targetColumns;
    }

    @Override
    public int hashCode() {
        return _sourceColumn;
    }

    public boolean hasTarget() {
        return _targetColumn != -1;
    }

    public boolean hasTargets() {
        // A null list, as the single-target constructors leave it, counts as no targets.
        return (_targetColumns != null && !_targetColumns.isEmpty()) ? true : false;
    }

    public boolean isAnyCustomAttributeColumnConfigured() {
        return !_customAttributes.isEmpty();
    }

    public boolean isLengthRestrictionColumnConfigured() {
        return getLengthRestrictionColumn() != -1;
    }

    public void setLengthRestrictionColumn(int lengthRestrictionColumn) {
        _lengthRestrictionColumn = lengthRestrictionColumn;
    }

    public void setSourceColumn(int col) {
        _sourceColumn = col;
    }

    public void setTargetColumn(int col) {
        _targetColumn = col;
    }

    public void setTargetColumns(List<TargetColumn> targetColumns) {
        _targetColumns = targetColumns;
    }

    /**
     * Package-private, so only code in this config package can add attributes; each call appends,
     * and a repeated name becomes a second entry.
     */
    void addCustomAttributeColumn(String attributeName, Integer columnIndex) {
        _customAttributes.add(new CustomAttribute(attributeName, columnIndex));
    }

}
