/*
 * Builds the per-sheet ordinal metadata list in the order sheets are reported. The package-private
 * saveSheetMetadata takes one ordinal per call and folds consecutive calls for the same sheet into
 * one entry; the public Worksheet overload then attaches sheet names.
 */
package org.brarimex.filters3.msoffice.excel.htmlpreview;

import com.aspose.cells.Worksheet;

import java.util.LinkedList;

public class SheetsMetadataHelper {

    private final LinkedList<SheetSegmentOrdinalsMetadata> sheetSegmentOrdinalsMetadata;
    private int currentSheetIndex;

    public SheetsMetadataHelper() {
        sheetSegmentOrdinalsMetadata = new LinkedList<>();
        currentSheetIndex = -1;
    }

    void saveSheetMetadata(int sheetIndex, int ordinal, boolean isSheetNameIndex) {
        LinkedList<SheetSegmentOrdinalsMetadata> dataList = getSheetSegmentOrdinalsMetadata();

        // new sheet data
        if (sheetIndex != getCurrentSheetIndex()) {
            setCurrentSheetIndex(sheetIndex);
            SheetSegmentOrdinalsMetadata newSheetData = new SheetSegmentOrdinalsMetadata(sheetIndex, ordinal);
            dataList.add(newSheetData);
        }

        if (isSheetNameIndex) {
            dataList.getLast().setSheetNameIndex(ordinal);
        }

        // The latest call always sets endOrdinal.
        dataList.getLast().setEndOrdinal(ordinal);

    }

    public LinkedList<SheetSegmentOrdinalsMetadata> getSheetSegmentOrdinalsMetadata() {
        return sheetSegmentOrdinalsMetadata;
    }

    private int getCurrentSheetIndex() {
        return currentSheetIndex;
    }

    private void setCurrentSheetIndex(int currentSheetIndex) {
        this.currentSheetIndex = currentSheetIndex;
    }

    public void saveSheetMetadata(Worksheet sheet) {
        // Names the first entry with this sheet's index, or else appends a -1 placeholder without
        // changing currentSheetIndex.
        sheetSegmentOrdinalsMetadata
                .stream()
                .filter(meta -> meta.getSheetIndex() == sheet.getIndex())
                .findFirst()
                .ifPresentOrElse(
                        meta -> meta.setSheetName(sheet.getName()),
                        () -> sheetSegmentOrdinalsMetadata.add(new SheetSegmentOrdinalsMetadata(sheet.getIndex(), sheet.getName(), -1, -1, -1))
                );

    }
}
