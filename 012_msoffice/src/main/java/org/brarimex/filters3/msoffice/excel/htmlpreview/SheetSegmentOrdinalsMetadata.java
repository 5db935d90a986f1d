/*
 * Holds, for one worksheet, its index and name, the first and last segment ordinal recorded for it
 * and the ordinal of its sheet-name segment. SheetsMetadataHelper creates and updates these
 * entries, using -1 for an absent ordinal.
 */
package org.brarimex.filters3.msoffice.excel.htmlpreview;

public class SheetSegmentOrdinalsMetadata {

    private int sheetIndex;
    private int startOrdinal;
    private int endOrdinal;
    private String sheetName;
    private int sheetNameIndex;

    public SheetSegmentOrdinalsMetadata(int sheetIndex, int startOrdinal) {
        this.sheetIndex = sheetIndex;
        this.startOrdinal = startOrdinal;
        // Only the name index is set to -1; endOrdinal stays 0 and sheetName null until their
        // setters run.
        sheetNameIndex = -1;
    }

    /**
     * The helper uses this form with -1 for every ordinal when it adds a sheet that has no entry
     * yet.
     */
    public SheetSegmentOrdinalsMetadata(int sheetIndex, String sheetName, int startOrdinal, int endOrdinal,
            int sheetNameIndex) {
        this.sheetIndex = sheetIndex;
        this.startOrdinal = startOrdinal;
        this.endOrdinal = endOrdinal;
        this.sheetName = sheetName;
        this.sheetNameIndex = sheetNameIndex;
    }

    public int getSheetIndex() {
        return sheetIndex;
    }

    public void setSheetIndex(int sheetIndex) {
        this.sheetIndex = sheetIndex;
    }

    public int getStartOrdinal() {
        return startOrdinal;
    }

    public void setStartOrdinal(int startOrdinal) {
        this.startOrdinal = startOrdinal;
    }

    public int getEndOrdinal() {
        return endOrdinal;
    }

    public void setEndOrdinal(int endOrdinal) {
        this.endOrdinal = endOrdinal;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public int getSheetNameIndex() {
        return sheetNameIndex;
    }

    public void setSheetNameIndex(int sheetNameIndex) {
        this.sheetNameIndex = sheetNameIndex;
    }
}
