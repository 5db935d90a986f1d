package org.brarimex.filters3.msoffice.excel.htmlpreview;

/**
 * This class is intended to work with the ExcelHtmlPreviewAligner while HTML
 * preview files are generated, providing information about grouped Xliff
 * segments. An instance of this class with correct field values should be
 * created for each segment group (for example for each Excel cell).
 * 
 * When new segments are added to a group, the number of segments is
 * incremented through the incrementNumberOfSegments( ) method.
 * 
 * ExcelSegmentUrlProviderCallback.provideUrl( ) receives the SegmentsInfo
 * object.
 */
public class SegmentsInfoImpl implements SegmentsInfo {
    private int _firstSegmentOrdinalNumber;
    private StringBuilder _linkText = new StringBuilder();
    private boolean _haveAnyVisibleSegment;
    private int _numberOfSegments;
    private int _sheetIndex;
    private boolean _existsInPreviewFile;
    private boolean _splitSegmentsOnPreview;
    private boolean _isWorksheetName;

    public SegmentsInfoImpl() {
        // -1 marks "no segment yet" for both the ordinal and the sheet index; callers must check
        // for it before using either value as an index.
        _firstSegmentOrdinalNumber = -1;
        _haveAnyVisibleSegment = false;
        _numberOfSegments = 0;
        _sheetIndex = -1;
        _existsInPreviewFile = false;
        // By default each segment gets its own link; the aligner may switch a group to a single
        // link.
        _splitSegmentsOnPreview = true;
        _isWorksheetName = false;
    }

    @Override
    public boolean existsInPreviewFile() {
        return _existsInPreviewFile;
    }

    @Override
    public StringBuilder getLinkText() {
        // Returns the live builder, not a copy, so callers append to the link text in place.
        return _linkText;
    }

    @Override
    public int getNumberOfSegments() {
        return _numberOfSegments;
    }

    @Override
    public int getSegmentOrdinalNumber() {
        return _firstSegmentOrdinalNumber;
    }

    @Override
    public int getSheetIndex() {
        return _sheetIndex;
    }

    public void incrementNumberOfSegments() {
        _numberOfSegments++;
    }

    @Override
    public boolean isSplitSegmentsOnPreview() {
        return _splitSegmentsOnPreview;
    }

    @Override
    public boolean isWorksheetName() {
        return _isWorksheetName;
    }

    /**
     * Replaces the builder rather than clearing it, so a reference obtained earlier through
     * getLinkText keeps the old text.
     */
    public void resetLinkText() {
        _linkText = new StringBuilder();
    }

    public void resetOrdinalNumber() {
        _firstSegmentOrdinalNumber = -1;
    }

    public void setLinkText(StringBuilder linkText) {
        _linkText = linkText;
    }

    public void setSheetIndex(int sheetIndex) {
        _sheetIndex = sheetIndex;
    }

    /**
     * Package-private helpers like this one are set only by the aligner inside this package.
     */
    boolean isHaveAnyVisibleSegment() {
        return _haveAnyVisibleSegment;
    }

    void setExistsInPreviewFile(boolean existsInPreviewFile) {
        _existsInPreviewFile = existsInPreviewFile;
    }

    void setHaveAnyVisibleSegment(boolean haveAnyVisibleSegment) {
        _haveAnyVisibleSegment = haveAnyVisibleSegment;
    }

    void setSegmentOrdinalNumber(int segmentOrdinalNumber) {
        _firstSegmentOrdinalNumber = segmentOrdinalNumber;
    }

    void setSplitSegmentsOnPreview(boolean splitSegmentsOnPreview) {
        _splitSegmentsOnPreview = splitSegmentsOnPreview;
    }

    void setWorksheetName(boolean isWorksheetName) {
        _isWorksheetName = isWorksheetName;
    }
}
