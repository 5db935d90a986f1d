/*
 * Builds an HTML preview of an Excel workbook by walking it alongside an XLIFF document, writing
 * segment text into each Excel object and attaching a hyperlink that carries the item's segment
 * information. The outer aligner creates a document iterator whose callback, the inner class,
 * receives each object in turn. The callback pulls the matching XLIFF paragraph and feeds its
 * segments' text holders to an ExcelHtmlPreviewObjectAligner. At each item's end it asks the URL
 * provider for a link and attaches it to the cell, shape or chart. After align() the workbook is
 * saved as one HTML file or one file per exported sheet.
 */
package org.brarimex.filters3.msoffice.excel.htmlpreview;

import com.aspose.cells.Cell;
import com.aspose.cells.Chart;
import com.aspose.cells.ChartShape;
import com.aspose.cells.Shape;
import com.aspose.cells.Style;
import com.aspose.cells.Title;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.aspose.cells.WorksheetCollection;

import java.io.File;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.brarimex.filters3.msoffice.common.AlignException;
import org.brarimex.filters3.msoffice.common.LoggerUtils;
import org.brarimex.filters3.msoffice.excel.ExcelDocumentAligner;
import org.brarimex.filters3.msoffice.excel.ExcelDocumentIterator;
import org.brarimex.filters3.msoffice.excel.ExcelObject;
import org.brarimex.filters3.msoffice.excel.ExcelUtils;
import org.brarimex.filters3.msoffice.excel.config.ExcelDocumentConfig;
import org.brarimex.filters3.msoffice.htmlpreview.HtmlPreviewAbortException;
import org.brarimex.foundation3.placeables.FontFormatInfo;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.model.AbstractXliffContent;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelHtmlPreviewAligner extends ExcelDocumentAligner {

    /**
     * Records segment and sheet metadata for the preview; the callback constructor assigns a new
     * helper, so this stays null until a callback exists and is replaced each time one is built.
     */
    public SheetsMetadataHelper sheetsMetadataHelper;

    /**
     * Receives each Excel object from the document iterator; the sheet index starts at -1 so the
     * iterator's first increment, made for the first exported sheet, yields 0.
     */
    protected class ExcelHtmlPreviewAlignerCallbackImpl extends ExcelAlignerCallbackImpl {

        private int _sheetIndex = -1;

        public ExcelHtmlPreviewAlignerCallbackImpl() {
            // The superclass keeps this preview object aligner, and getExcelObjectAligner casts it
            // back to the preview type.
            super(new ExcelHtmlPreviewObjectAligner(getFiltersVersion()));
            sheetsMetadataHelper = new SheetsMetadataHelper();
        }

        /**
         * Takes exactly one XLIFF paragraph per translatable object, so objects must arrive in the
         * same order as the paragraphs. Each segment's target holders, or its source holders when
         * the target is empty, go to the object aligner; then the object is written and the item
         * finished. Non-translatable cell paragraphs are still aligned and finished, so a cell
         * whose last paragraph is not translatable still gets its link.
         */
        @Override
        public void align(ExcelObject excelObject) throws Exception {

            ExcelHtmlPreviewObjectAligner excelObjectAligner = getExcelObjectAligner();
            // The object aligner must be initialized for this object before the default font
            // format and segment data are set on it.
            excelObjectAligner.initialize(excelObject);
            boolean isCellParagraph = isCellParagraph(excelObject.getObjectType());

            if (excelObject.isTranslatable()) {

                XliffParagraph paragraph = getParagraphIterator().next();
                // A paragraph with one segment collects no link text unless it is a cell
                // paragraph; for example a one-segment shape paragraph gives false, a two-segment
                // one gives true.
                boolean shouldCollectTextForLink = shouldCollectTextForLink(paragraph.getSegmentCount(),
                                                                            isCellParagraph);
                FontFormatInfo defaultFormatInfo = ExcelUtils.defaultFontFormat(excelObject);

                if (defaultFormatInfo != null) {
                    excelObjectAligner.setDefaultFontFormat(defaultFormatInfo);
                }

                MutableInt segmentCounter = getSegmentCounter();
                MutableInt allSegmentsCounter = getAllSegmentsCounter();
                boolean isSheetNameParagraph = "sheetname".equals(paragraph.getExtype());
                Iterator iterator = paragraph.getSegmentsIterator().iterator();

                while (iterator.hasNext()) {

                    XliffSegment segment = (XliffSegment) iterator.next();

                    // Metadata takes the counter value before it is incremented, so the document's
                    // first segment is saved with 0; this counter counts every segment, hidden
                    // ones included, while segmentCounter can skip hidden ones.
                    getSheetsMetadataHandler().saveSheetMetadata(getSheetIndex(),
                                                                 allSegmentsCounter.intValue(),
                                                                 isSheetNameParagraph);

                    allSegmentsCounter.increment();

                    boolean isHidden = isSegmentHidden(segment);

                    if (!isHidden) {
                        getExcelObjectAligner().getSegmentsInfo().incrementNumberOfSegments();
                    }

                    // The visible flag is set once per item and stays true until resetSegmentsInfo
                    // replaces the segment info at the item's end.
                    if (!excelObjectAligner.itemHaveVisibleSegment() && !isHidden) {
                        excelObjectAligner.setitemHaveVisibleSegment(true);
                    }

                    // Only the first call per item takes effect, so the item's URL carries the
                    // ordinal of its first segment.
                    excelObjectAligner.setSegmentOrdinalNumber(segmentCounter.intValue());

                    // Emptiness is tested on the target as it is before unsimplify() is called on
                    // the segment.
                    boolean isTargetEmpty = isTargetEmpty(segment.getTarget());

                    segment.unsimplify();

                    if (isTargetEmpty) {
                        excelObjectAligner.setTargetExists(false);

                        XliffSource source = segment.getSource();
                        if (source != null) {
                            // For formula objects with an empty target the source holders are not
                            // iterated, so they add nothing to the aligner or the link text.
                            if (!excelObject.isFormula()) {
                                iterateTextHolders(source.getTextHolderIterator(),
                                                   shouldCollectTextForLink,
                                                   isHidden,
                                                   isCellParagraph);
                            }
                        }
                    } else {
                        excelObjectAligner.setTargetExists(true);

                        iterateTextHolders(segment.getTarget().getTextHolderIterator(),
                                           shouldCollectTextForLink,
                                           isHidden,
                                           isCellParagraph);
                    }

                    // When hidden URLs are not exported, hidden segments do not advance the
                    // ordinal counter; with the option on, isHidden is always false here and every
                    // segment is counted.
                    if (isHidden && !getHtmlOptions().exportHiddenSegmentUrls()) {
                        continue;
                    }

                    segmentCounter.increment();
                }

                try {
                    excelObjectAligner.alignTranslatableObject();
                } catch (RuntimeException e) {
                    throw new AlignException(segmentCounter.toString(), e);
                }

                finishItemPreviewHandling(excelObject, isCellParagraph);
            } else if (excelObject.getObjectType() == ExcelObject.ExcelObjectType.CELL_PARAGRAPH) {
                excelObjectAligner.alignNonTranslatableObject(excelObject);
                finishItemPreviewHandling(excelObject, isCellParagraph);
            }
        }

        @Override
        protected ExcelHtmlPreviewObjectAligner getExcelObjectAligner() {
            return (ExcelHtmlPreviewObjectAligner) super.getExcelObjectAligner();
        }

        /**
         * Called by the document iterator once for each worksheet that will appear in the preview,
         * before that sheet's objects arrive.
         */
        protected void incrementSheetIndex() {
            _sheetIndex++;
        }

        /**
         * Marks where each segment starts in the collected link text, using a different marker for
         * hidden and visible segments.
         */
        private void appendSegmentIndicator(boolean shouldCollectText,
                                            ExcelHtmlPreviewObjectAligner excelObjectAligner,
                                            boolean isHidden) {

            if (shouldCollectText) {
                // separator control characters marking hidden and visible segments in the link text
                if (isHidden) {
                    excelObjectAligner.getLinkText().append("\u001d");
                } else {
                    excelObjectAligner.getLinkText().append("\u001c");
                }
            }
        }

        private void appendTextToLink(boolean shouldCollectText,
                                      ExcelHtmlPreviewObjectAligner excelObjectAligner) {

            if (shouldCollectText) {
                excelObjectAligner.collectTextToLink();
            }
        }

        /**
         * A cell paragraph ends its item only at the cell's last paragraph; every other object is
         * a whole item. The segment info is reset at each item end whether or not a link was
         * added, so the next item starts with ordinal -1 and empty link text.
         */
        private void finishItemPreviewHandling(ExcelObject excelObject,
                                               boolean isCellParagraph) {

            if (isEndOfItem(excelObject, isCellParagraph)) {
                ExcelHtmlPreviewObjectAligner excelObjectAligner = getExcelObjectAligner();
                if (excelObjectAligner.itemHaveVisibleSegment()) {
                    insertSegmentUrl(excelObject);
                }
                excelObjectAligner.resetSegmentsInfo();
            }
        }

        private int getSheetIndex() {
            return _sheetIndex;
        }

        /**
         * The collected link text is appended directly after the provider's URL, with no separator
         * added here.
         */
        private String getUrl(SegmentsInfoImpl segmentsInfo) {
            return getUrlProviderCallback().provideUrl(segmentsInfo) + segmentsInfo.getLinkText();
        }

        /**
         * Starts by marking the item as present and split in the preview; each branch then narrows
         * this by object type, and every branch records the current sheet index.
         */
        private void insertSegmentUrl(ExcelObject excelObject) {
            ExcelHtmlPreviewObjectAligner excelObjectAligner = getExcelObjectAligner();
            SegmentsInfoImpl segmentsInfo = excelObjectAligner.getSegmentsInfo();
            segmentsInfo.setExistsInPreviewFile(true);
            segmentsInfo.setSplitSegmentsOnPreview(true);

            switch (excelObject.getObjectType()) {

                case CELL:
                case CELL_PARAGRAPH:
                case FORMULA:

                    // The target cell is preferred when present, falling back to the source cell.
                    Cell cell = excelObject.getTargetCell() != null ? excelObject.getTargetCell() : excelObject.getSourceCell();
                    // The style is read before the hyperlink is added and set again afterwards, so
                    // the cell keeps the look it had before the link.
                    Style oldStyle = cell.getStyle();
                    Worksheet worksheet = cell.getWorksheet();
                    int row = cell.getRow();
                    int column = cell.getColumn();

                    segmentsInfo.setSheetIndex(getSheetIndex());

                    // Formula cells are linked as a whole, not split into segments in the preview.
                    if (isFormula(excelObject.getObjectType())) {
                        segmentsInfo.setSplitSegmentsOnPreview(false);
                    }

                    if (StringUtils.isBlank(cell.getStringValue())) {
                        cell.putValue("");
                    }

                    cell.getWorksheet().getHyperlinks().add(row, column, 1, 1, getUrl(segmentsInfo));
                    worksheet.getCells().get(row, column).setStyle(oldStyle);

                    break;

                case SHAPE:

                    Shape shape = excelObject.getShape();
                    segmentsInfo.setSheetIndex(getSheetIndex());
                    segmentsInfo.setSplitSegmentsOnPreview(false);
                    shape.addHyperlink(getUrl(segmentsInfo));
                    break;

                case CHART_TITLE:

                    Title chartTitle = excelObject.getChartTitle();
                    Chart chart = chartTitle.getChart();
                    ChartShape cshape = chart.getChartObject();
                    segmentsInfo.setSheetIndex(getSheetIndex());
                    segmentsInfo.setSplitSegmentsOnPreview(false);
                    String url = getUrl(segmentsInfo);

                    // Only the chart's main title gets the link on the chart shape; any other
                    // title is marked absent from the preview, though its URL has still been
                    // requested from the provider.
                    if (isMainChartTitle(chartTitle, chart)) {
                        cshape.addHyperlink(url);
                    } else {
                        segmentsInfo.setExistsInPreviewFile(false);
                    }
                    break;

                // Sheet names get no hyperlink; the provider is called only so it sees the segment
                // info flagged as a worksheet name.
                case WORKSHEET:

                    segmentsInfo.setSheetIndex(getSheetIndex());
                    segmentsInfo.setWorksheetName(true);
                    getUrlProviderCallback().provideUrl(segmentsInfo);
                    break;

                // Other object types get no link and are marked absent, but the provider is still
                // told about them.
                default:
                    segmentsInfo.setExistsInPreviewFile(false);
                    segmentsInfo.setSheetIndex(getSheetIndex());
                    getUrlProviderCallback().provideUrl(segmentsInfo);
            }
        }

        private boolean isCellParagraph(ExcelObject.ExcelObjectType objectType) {
            return ExcelObject.ExcelObjectType.CELL_PARAGRAPH == objectType;
        }

        private boolean isEndOfItem(ExcelObject excelObject,
                                    boolean isCellParagraph) {
            return !isCellParagraph || excelObject.isLastParagraph();
        }

        private boolean isFormula(ExcelObject.ExcelObjectType objectType) {
            return ExcelObject.ExcelObjectType.FORMULA == objectType;
        }

        private boolean isMainChartTitle(Title title,
                                         Chart chart) {
            return chart.getTitle().equals(title);
        }

        /**
         * A segment counts as hidden only while hidden URLs are not exported; the options must be
         * set before aligning, since this dereferences them.
         */
        private boolean isSegmentHidden(XliffSegment segment) {
            return segment.isHidden() && !getHtmlOptions().exportHiddenSegmentUrls();
        }

        private boolean isTargetEmpty(XliffTarget target) {
            return target == null || target.isEmpty();
        }

        /**
         * Reads targetExists once for the whole segment. Holders of a non-cell item with no target
         * only become link text; otherwise the aligner gathers full alignment info. Link text is
         * appended after each holder when collecting is on.
         */
        private void iterateTextHolders(AbstractXliffContent.TextHolderIterator textHolderIterator,
                                        boolean shouldCollectTextForLink,
                                        boolean isHidden,
                                        boolean isCellParagraph) {

            ExcelHtmlPreviewObjectAligner excelObjectAligner = getExcelObjectAligner();
            boolean targetExists = excelObjectAligner.targetExists();

            appendSegmentIndicator(shouldCollectTextForLink, excelObjectAligner, isHidden);

            while (textHolderIterator.hasNext()) {

                TextHolder textHolder = textHolderIterator.next();

                if (_logger.isDebugEnabled()) {
                    LoggerUtils.logAligningTextHolder(_logger, textHolder);
                }

                try {

                    if (!targetExists && !isCellParagraph) {
                        excelObjectAligner.prepareUntranslatedTextForLink(textHolder);
                    } else {
                        excelObjectAligner.collectAlignerInfo(textHolder);
                    }

                    appendTextToLink(shouldCollectTextForLink, excelObjectAligner);

                } catch (Exception e) {
                    // Any failure on a text holder is rethrown with the current segment counter as
                    // its message.
                    throw new AlignException(getSegmentCounter().toString(), e);
                }

                if (_logger.isDebugEnabled() && !(textHolder instanceof TypedPlaceable)) {
                    _logger.debug(String.format(Messages.getString("ExcelHtmlPreviewAligner.3"), textHolder.getText())); //$NON-NLS-1$
                }
            }
        }

        private boolean shouldCollectTextForLink(int segmentCount,
                                                 boolean isCellParagraph) {
            return segmentCount != 1 || isCellParagraph;
        }
    }

    private static final Logger _logger = LoggerFactory.getLogger(ExcelHtmlPreviewAligner.class);

    /**
     * Null until setHtmlPreviewOptions is called; aligning and saving both dereference it, so it
     * must be set before either create method runs.
     */
    private ExcelHtmlPreviewOptions _htmlOptions;

    private ExcelSegmentUrlProviderCallback _urlProviderCallback;

    public ExcelHtmlPreviewAligner(Workbook workbook,
            XliffDocument xliffDocument, ExcelSegmentUrlProviderCallback urlProviderCallback) {
        super(workbook, xliffDocument);

        _urlProviderCallback = urlProviderCallback;
        _htmlOptions = null;
    }

    public ExcelSegmentUrlProviderCallback getUrlProviderCallback() {
        return _urlProviderCallback;
    }

    @Override
    protected ExcelDocumentIterator createExcelDocumentIterator(
            ExcelDocumentConfig documentConfig) {
        return new ExcelHtmlPreviewDocumentIterator(documentConfig,
                                                    new ExcelHtmlPreviewAlignerCallbackImpl(),
                                                    getSourceLocale(),
                                                    getExcelConfiguration(),
                                                    getFiltersVersion());
    }

    /**
     * Runs the full alignment, then saves one HTML file. Abort exceptions pass through unchanged;
     * any other failure becomes a plain Exception whose message holds the cause's message.
     */
    protected void createHtmlPreview(File targetHtmlFile) throws Exception {

        try {
            align();
        } catch (HtmlPreviewAbortException e) {
            throw e;
        } catch (Exception e) {
            throw new Exception(String.format(Messages.getString(Messages.getString("ExcelHtmlPreviewAligner.0")), e.getMessage()));
        }
        saveHtmlPreview(targetHtmlFile);
    }

    /**
     * Same alignment and error handling as createHtmlPreview, but then writes one HTML file per
     * exported sheet.
     */
    protected void createHtmlPreviewOfEachSheet(FilePathProviderCallback filePathProviderCallback) throws Exception {

        try {
            align();
        } catch (HtmlPreviewAbortException e) {
            throw e;
        } catch (Exception e) {
            throw new Exception(String.format(Messages.getString(Messages.getString("ExcelHtmlPreviewAligner.0")), e.getMessage()));
        }
        saveSheetsHtmlPreview(filePathProviderCallback);
    }

    protected void setHtmlPreviewOptions(ExcelHtmlPreviewOptions htmlOptions) {
        _htmlOptions = htmlOptions;
    }

    private ExcelHtmlPreviewOptions getHtmlOptions() {
        return _htmlOptions;
    }

    private void saveHtmlPreview(File targetFile) throws Exception {

        try {
            ExcelHtmlPreviewOptions htmlOptions = getHtmlOptions();
            htmlOptions.setImagePaths();
            htmlOptions.getHtmlSaveOptions().setHiddenRowDisplayType(1);
            getWorkbook().save(targetFile.getPath(), htmlOptions.getHtmlSaveOptions());
        } catch (Exception e) {
            throw new Exception(String.format(Messages.getString(Messages.getString("ExcelHtmlPreviewAligner.1")), e.getMessage())); //$NON-NLS-1$
        }
    }

    /**
     * Writes each exported sheet by making it the active sheet and saving with active-sheet-only
     * export. The preview index counts only exported sheets: for visible, hidden, visible sheets
     * with hidden sheets not translated, the paths get 0 and 1, while error messages use the
     * 1-based workbook position. Metadata is saved for every sheet, hidden ones included.
     */
    private void saveSheetsHtmlPreview(FilePathProviderCallback filePathProviderCallback) throws Exception {

        ExcelHtmlPreviewOptions htmlOptions = getHtmlOptions();
        htmlOptions.setImagePaths();
        htmlOptions.getHtmlSaveOptions().setHiddenRowDisplayType(1);
        int sheetIndexInPreview = 0;
        boolean translateHiddenSheets = getExcelDocumentConfig().translateHiddenSheets();
        // Needed so each save in the loop writes only the sheet made active just before it.
        htmlOptions.setExportActiveWorksheetOnly(true);
        Workbook workbook = getWorkbook();
        WorksheetCollection sheets = workbook.getWorksheets();

        for (int i = 0; i < sheets.getCount(); i++) {

            sheets.setActiveSheetIndex(i);
            Worksheet sheet = sheets.get(i);
            getSheetsMetadataHandler().saveSheetMetadata(sheet);

            // Uses the same visibility test as the document iterator's sheet index, so the file
            // index of a sheet lines up with the sheet index recorded in its URLs.
            if (translateHiddenSheets || sheet.isVisible()) {
                try {
                    String path = filePathProviderCallback.provideFilePath(sheetIndexInPreview, sheet.getName());
                    sheetIndexInPreview++;
                    workbook.save(path, htmlOptions.getHtmlSaveOptions());
                } catch (HtmlPreviewAbortException e) {
                    throw e;
                } catch (Exception e) {
                    throw new Exception(String.format(Messages.getString(Messages.getString("ExcelHtmlPreviewAligner.2")), //$NON-NLS-1$
                            (i + 1), e.getMessage()));
                }
            }
        }
    }

    SheetsMetadataHelper getSheetsMetadataHandler() {
        return sheetsMetadataHelper;
    }
}
