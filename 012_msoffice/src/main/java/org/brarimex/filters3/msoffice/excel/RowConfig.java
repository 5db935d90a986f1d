/*
 * Pairs a source row with an optional target row, where -1 marks no target. hasTarget is therefore
 * false both after the one-argument constructor and after an explicit target of -1.
 */
package org.brarimex.filters3.msoffice.excel;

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
     * Equality and the hash use only the source row, so configs that differ only in target are
     * treated as one key in sets and maps.
     */
    @Override
    public boolean equals(Object object) {
        if (object == null || !(object instanceof RowConfig)) {
            return false;
        }

        RowConfig rowConfig = (RowConfig)object;
        int sourceRow = rowConfig.getSourceRow();
        return _sourceRow == sourceRow;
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
