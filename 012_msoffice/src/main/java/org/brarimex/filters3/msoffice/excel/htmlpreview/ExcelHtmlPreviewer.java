/*
 * Produces HTML previews of an Excel workbook aligned with an XLIFF document, either as one file
 * or as one file per sheet. The constructor loads the workbook from disk, hands it to an
 * ExcelHtmlPreviewAligner and gives that aligner a default option set. Both create methods reject
 * configs that generate a multilingual target, pass the current options to the aligner again, run
 * it and dispose the workbook afterwards. Sheet ordinal metadata held by the aligner's metadata
 * handler is read back through getSheetsMetadata().
 */
package org.brarimex.filters3.msoffice.excel.htmlpreview;

import com.aspose.cells.Workbook;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.brarimex.filters3.msoffice.common.AsposeFactory;
import org.brarimex.filters3.msoffice.htmlpreview.HtmlPreviewAbortException;
import org.brarimex.filters3.msoffice.htmlpreview.HtmlPreviewUnsupportedException;
import org.brarimex.foundation3.xliff.model.XliffDocument;

public class ExcelHtmlPreviewer {
    private ExcelHtmlPreviewAligner _htmlPreviewAligner;
    private ExcelHtmlPreviewOptions _htmlPreviewOptions;

    public ExcelHtmlPreviewer(File excelDocument, XliffDocument xliffDocument,
            ExcelSegmentUrlProviderCallback urlProviderCallback) {
        _htmlPreviewAligner = new ExcelHtmlPreviewAligner(getExcelDocumentInstance(excelDocument), xliffDocument,
                urlProviderCallback);
        _htmlPreviewOptions = new ExcelHtmlPreviewOptions();
        // Grid lines, similar border styles and headings are on, and hidden worksheets are
        // exported only when the document config translates hidden sheets.
        _htmlPreviewOptions.setExportGridLines(true);
        _htmlPreviewOptions.setExportSimilarBorderStyle(true);
        _htmlPreviewOptions.setExportHeadings(true);
        boolean translateHiddenSheets = _htmlPreviewAligner.getExcelDocumentConfig().translateHiddenSheets();
        _htmlPreviewOptions.setExportHiddenWorksheet(translateHiddenSheets);

        _htmlPreviewAligner.setHtmlPreviewOptions(_htmlPreviewOptions);
    }

    public void createHtmlPreview(File targetHtmlFile) {
        ExcelHtmlPreviewAligner previewAligner = getHtmlPreviewAligner();

        // Runs before the try, so a multilingual config throws without the workbook being
        // disposed.
        checkMultilingualCondition(previewAligner);

        // Re-applied because setHtmlPreviewOptions only swaps the field; without this the aligner
        // keeps the options it got in the constructor.
        previewAligner.setHtmlPreviewOptions(getHtmlPreviewOptions());
        try {
            previewAligner.createHtmlPreview(targetHtmlFile);
        } catch (HtmlPreviewAbortException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            previewAligner.disposeWorkbook();
        }
    }

    public void createHtmlPreviewOfEachSheet(FilePathProviderCallback filePathProviderCallback) {
        // A null callback fails here, before the multilingual check.
        if (filePathProviderCallback == null)
            throw new NullPointerException(Messages.getString("ExcelHtmlPreviewer.0")); //$NON-NLS-1$

        ExcelHtmlPreviewAligner previewAligner = getHtmlPreviewAligner();

        checkMultilingualCondition(previewAligner);

        previewAligner.setHtmlPreviewOptions(getHtmlPreviewOptions());
        try {
            previewAligner.createHtmlPreviewOfEachSheet(filePathProviderCallback);
        } catch (HtmlPreviewAbortException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            previewAligner.disposeWorkbook();
        }
    }

    public ExcelHtmlPreviewAligner getHtmlPreviewAligner() {
        return _htmlPreviewAligner;
    }

    public ExcelHtmlPreviewOptions getHtmlPreviewOptions() {
        return _htmlPreviewOptions;
    }

    public void setHtmlPreviewOptions(ExcelHtmlPreviewOptions htmlPreviewOptions) {
        _htmlPreviewOptions = htmlPreviewOptions;
    }

    private Workbook getExcelDocumentInstance(File excelDocumentFile) {
        // A null or nonexistent file gives a RuntimeException with message ExcelHtmlPreviewer.1,
        // an IOException in the try block gives one with ExcelHtmlPreviewer.2, and
        // try-with-resources closes the input stream once the workbook is created.
        if (excelDocumentFile != null && excelDocumentFile.exists()) {
            AsposeFactory asposeFactory = new AsposeFactory();
            asposeFactory.setCellsLicenseFile(getClass().getResourceAsStream("/aspose.license")); //$NON-NLS-1$
            try (InputStream inputStream = new FileInputStream(excelDocumentFile)) {
                return asposeFactory.createWorkbookInstance(inputStream);
            } catch (IOException e) {
                throw new RuntimeException(Messages.getString("ExcelHtmlPreviewer.2")); //$NON-NLS-1$
            }
        } else {
            throw new RuntimeException(Messages.getString("ExcelHtmlPreviewer.1")); //$NON-NLS-1$
        }
    }

    private static void checkMultilingualCondition(ExcelHtmlPreviewAligner previewAligner) {
        if (previewAligner.getExcelDocumentConfig().isGenerateMultilingualTarget()) {
            throw new HtmlPreviewUnsupportedException(Messages.getString("ExcelHtmlPreviewer.3")); //$NON-NLS-1$
        }
    }

    public List<SheetSegmentOrdinalsMetadata> getSheetsMetadata() {
        // Returns the helper's own list, not a copy, so its contents change as the helper is
        // updated.
        return _htmlPreviewAligner.getSheetsMetadataHandler().getSheetSegmentOrdinalsMetadata();
    }
}
