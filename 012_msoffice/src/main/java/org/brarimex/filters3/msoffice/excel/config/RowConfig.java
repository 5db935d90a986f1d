/*
 * Maps a source row to an optional target row, with -1 meaning none. Equality and hash use only
 * the source row, so WorksheetConfig refuses a second config for the same row.
 */
package org.brarimex.filters3.msoffice.excel.config;

public class RowConfig {

    private int _sourceRow;

    private int _targetRow;

    public RowConfig(int source) {
        this(source, -1);
    }

    public RowConfig(int source, int target) {
        _sourceRow = source;
        _targetRow = target;
    }

    /**
     * RowConfig(4, 9) equals RowConfig(4), since only source rows are compared.
     */
    @Override
    public boolean equals(Object object) {
        if (object == null || !(object instanceof RowConfig)) {
            return false;
        }

        RowConfig other = (RowConfig) object;

        int otherSourceRow = other.getSourceRow();

        return _sourceRow == otherSourceRow;
    }

    public int getSourceRow() {
        return _sourceRow;
    }

    public int getTargetRow() {
        return _targetRow;
    }

    @Override
    public int hashCode() {
        return _sourceRow;
    }

    public boolean hasTarget() {
        return _targetRow != -1;
    }

}
