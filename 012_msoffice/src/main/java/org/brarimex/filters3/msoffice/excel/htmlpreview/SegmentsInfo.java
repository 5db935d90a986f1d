package org.brarimex.filters3.msoffice.excel.htmlpreview;

/**
 * Contains information that an instance of SegmentsInfoImpl provides about
 * grouped Xliff segments in the same Excel cell
 */
public interface SegmentsInfo {
    /**
     * Tells whether the segment group was actually rendered in the generated HTML file.
     */
    public boolean existsInPreviewFile();

    public StringBuilder getLinkText();

    public int getNumberOfSegments();

    /**
     * Ordinal of the first segment in the group, or -1 if none has been set.
     */
    public int getSegmentOrdinalNumber();

    public int getSheetIndex();

    public boolean isSplitSegmentsOnPreview();

    public boolean isWorksheetName();
}
