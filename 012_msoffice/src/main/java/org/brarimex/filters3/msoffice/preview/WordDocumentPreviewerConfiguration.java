/*
 * Holds the options both WordDocumentPreviewer build paths read: placeable formatting mode,
 * whether only the target column is shown, and which extra columns are added. Defaults give
 * WYSIWYG formatting, source and target columns, no score, and both ID and ordinal columns on.
 */
package org.brarimex.filters3.msoffice.preview;

public class WordDocumentPreviewerConfiguration {
    private WordDocumentPreviewerFormatting _formatting = WordDocumentPreviewerFormatting.WYSIWYG;
    private boolean _targetColumnOnly;
    private boolean _addScoreColumn;

    @Deprecated
    private boolean _addOrdinalNumberColumn = true;

    /**
     * Read only by the SegmentProvider export path, which writes the provider's segment IDs in
     * this column.
     */
    private boolean _addSegmentIdColumn = true;

    public WordDocumentPreviewerConfiguration() {
    }

    public WordDocumentPreviewerFormatting getFormatting() {
        return _formatting;
    }

    public boolean isAddScoreColumn() {
        return _addScoreColumn;
    }

    public boolean isTargetColumnOnly() {
        return _targetColumnOnly;
    }

    public void setAddScoreColumn(boolean addScoreColumn) {
        _addScoreColumn = addScoreColumn;
    }

    public void setFormatting(WordDocumentPreviewerFormatting formatting) {
        _formatting = formatting;
    }

    public void setTargetColumnOnly(boolean targetColumnOnly) {
        _targetColumnOnly = targetColumnOnly;
    }

    @Deprecated
    public boolean isAddOrdinalNumberColumn() {
        return _addOrdinalNumberColumn;
    }

    @Deprecated
    public void setAddOrdinalNumberColumn(boolean addOrdinalNumberColumn) {
        _addOrdinalNumberColumn = addOrdinalNumberColumn;
    }

    public boolean isAddSegmentIdColumn() {
        return _addSegmentIdColumn;
    }

    public void setAddSegmentIdColumn(boolean addSegmentIdColumn) {
        _addSegmentIdColumn = addSegmentIdColumn;
    }
}
