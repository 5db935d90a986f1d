/*
 * Names one output column index and the locale whose text goes there; ColumnConfig keeps a list of
 * these when one source column fans out to several locales.
 */
package org.brarimex.filters3.msoffice.excel.config;

public class TargetColumn {
    private int _targetIndex;

    private String _targetLocale;

    public TargetColumn(int targetIndex, String targetLocale) {
        _targetIndex = targetIndex;
        _targetLocale = targetLocale;
    }

    public int getTargetIndex() {
        return _targetIndex;
    }

    public String getTargetLocale() {
        return _targetLocale;
    }

    public void setTargetIndex(int targetIndex) {
        _targetIndex = targetIndex;
    }

    public void setTargetLocale(String targetLocale) {
        _targetLocale = targetLocale;
    }
}
