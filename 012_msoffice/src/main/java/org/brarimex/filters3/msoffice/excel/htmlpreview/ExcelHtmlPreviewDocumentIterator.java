/*
 * Walks worksheets for the preview, advancing the callback's sheet index for each sheet that will
 * be exported. When hidden cells are translated, it also unhides their rows and columns before
 * cell iteration so their content shows in the HTML output.
 */
package org.brarimex.filters3.msoffice.excel.htmlpreview;

import com.aspose.cells.Cells;
import com.aspose.cells.Column;
import com.aspose.cells.Row;
import com.aspose.cells.Worksheet;

import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.brarimex.filters3.msoffice.excel.ExcelAlignerCallback;
import org.brarimex.filters3.msoffice.excel.ExcelDocumentIterator;
import org.brarimex.filters3.msoffice.excel.config.ColumnConfig;
import org.brarimex.filters3.msoffice.excel.config.CustomAttribute;
import org.brarimex.filters3.msoffice.excel.config.ExcelDocumentConfig;
import org.brarimex.filters3.msoffice.excel.config.RowConfig;
import org.brarimex.filters3.msoffice.excel.config.WorksheetConfig;
import org.brarimex.foundation.locale.Locale;

public class ExcelHtmlPreviewDocumentIterator extends ExcelDocumentIterator {

    public ExcelHtmlPreviewDocumentIterator(
            ExcelDocumentConfig documentConfig,
            ExcelAlignerCallback alignerCallback, Locale sourceLocale,
            Configuration officeConfiguration, String filtersVersion) {
        super(documentConfig, alignerCallback, sourceLocale,
                officeConfiguration, filtersVersion);
    }

    @Override
    protected void handleWorksheet(Worksheet worksheet,
            WorksheetConfig worksheetConfig, boolean translateHiddenSheets,
            boolean translateSheetNames, ExcelDocumentConfig documentConfig)
            throws Exception {

        // This visibility test matches the one in saveSheetsHtmlPreview, so sheet indices in URLs
        // follow the same order as the saved per-sheet files.
        boolean exportableWorksheet = worksheet.isVisible()
                || translateHiddenSheets;
        // The index is advanced before the sheet's objects are iterated, so every object in it
        // sees the new index; the first exported sheet moves it from -1 to 0.
        if (exportableWorksheet) {
            ((ExcelHtmlPreviewAligner.ExcelHtmlPreviewAlignerCallbackImpl) getAlignerCallback())
                    .incrementSheetIndex();
        }
        super.handleWorksheet(worksheet, worksheetConfig, translateHiddenSheets,
                translateSheetNames, documentConfig);
    }

    @Override
    protected void iterateCells(Cells cells, List<RowConfig> rowConfigs,
            List<ColumnConfig> columnConfigs, Integer fromRow, int toRow,
            Integer fromColumn, CustomAttribute customAttributeRow,
            ExcelDocumentConfig documentConfig) throws Exception {

        // Rows and columns are unhidden in the workbook itself, so the later HTML save shows them.
        if (documentConfig.translateHiddenCells()) {
            showHiddenColumns(cells);
            showHiddenRows(cells);
        }
        super.iterateCells(cells, rowConfigs, columnConfigs, fromRow, toRow,
                fromColumn, customAttributeRow, documentConfig);
    }

    /**
     * Columns and rows are unhidden on the live cells collection, which changes the workbook that
     * is later saved as HTML.
     */
    private void showHiddenColumns(Cells cells) {
        for (Object object : cells.getColumns()) {
            Column column = (Column) object;
            if (column.isHidden()) {
                column.setHidden(false);
            }
        }
    }

    private void showHiddenRows(Cells cells) {
        for (Object object : cells.getRows()) {
            Row row = (Row) object;
            if (row.isHidden()) {
                row.setHidden(false);
            }
        }
    }
}
