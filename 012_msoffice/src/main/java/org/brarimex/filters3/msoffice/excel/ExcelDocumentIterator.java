/*
 * Walks a workbook sheet by sheet and turns each piece of text it finds into an ExcelObject. The
 * pieces are sheet names, header and footer sections, whole cells or soft-return paragraphs inside
 * cells, formula parts, data-validation texts, chart titles, legend entries and shapes. Each
 * object goes to the writer callback, which gets only translatable ones, or to the aligner
 * callback, which gets every one. The document config picks the sheets, rows, columns, target
 * cells and attributes, and a running row/column counter is reported before each row or column. In
 * aligner mode, sheet renames are recorded per sheet and applied only after every sheet has been
 * visited.
 */
package org.brarimex.filters3.msoffice.excel;

import com.aspose.cells.Cell;
import com.aspose.cells.Cells;
import com.aspose.cells.Chart;
import com.aspose.cells.ChartCollection;
import com.aspose.cells.Comment;
import com.aspose.cells.CommentShape;
import com.aspose.cells.Font;
import com.aspose.cells.FontSetting;
import com.aspose.cells.GroupShape;
import com.aspose.cells.PageSetup;
import com.aspose.cells.Protection;
import com.aspose.cells.Series;
import com.aspose.cells.SeriesCollection;
import com.aspose.cells.Shape;
import com.aspose.cells.ShapeCollection;
import com.aspose.cells.Style;
import com.aspose.cells.Title;
import com.aspose.cells.Validation;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.aspose.cells.WorksheetCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.filters3.extraction.ExtractionSupportFactory;
import org.brarimex.filters3.msoffice.common.Constants;
import org.brarimex.filters3.msoffice.common.FiltersVersion;
import org.brarimex.filters3.msoffice.common.XliffUtils;
import org.brarimex.filters3.msoffice.excel.ExcelObject.ExcelObjectType;
import org.brarimex.filters3.msoffice.excel.config.ColumnConfig;
import org.brarimex.filters3.msoffice.excel.config.CustomAttribute;
import org.brarimex.filters3.msoffice.excel.config.ExcelDocumentConfig;
import org.brarimex.filters3.msoffice.excel.config.RowConfig;
import org.brarimex.filters3.msoffice.excel.config.TargetColumn;
import org.brarimex.filters3.msoffice.excel.config.WorksheetConfig;
import org.brarimex.filters3.msoffice.excel.validation.ValidationIterator;
import org.brarimex.filters3.msoffice.excel.validation.ValidationIteratorFactory;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;

/**
 * One instance keeps running state for the whole walk. That state is the last row/column index,
 * the cumulative row/column counter and the sheet-name registry, and the counter is never reset,
 * so a second iterate call goes on numbering from where the first stopped.
 */
public class ExcelDocumentIterator {

    /**
     * Pairs a sheet's original name with the translation the aligner fills in. It starts with an
     * empty translation and a false quotes flag until setTranslationForSheetName is called.
     */
    class WorksheetName {

        private String _originalSheetName;
        private String _translatedSheetName;
        private boolean _quotesDisappeared;

        private WorksheetName(String originalSheetName) {
            _originalSheetName = originalSheetName;
            _translatedSheetName = StringUtils.EMPTY;
            _quotesDisappeared = false;
        }

        String getOriginalSheetName() {
            return _originalSheetName;
        }

        boolean quotesDisappeared() {
            return _quotesDisappeared;
        }

        void setTranslationForSheetName(String translatedSheetName, boolean quotesDisappeared) {
            _translatedSheetName = translatedSheetName;
            _quotesDisappeared = quotesDisappeared;
        }

        private String getTranslatedSheetName() {
            return _translatedSheetName;
        }
    }

    /**
     * Registry of sheet names keyed by original name. It is filled from the workbook before any
     * sheet is visited, gets each translation copied in as that sheet's WORKSHEET object is
     * aligned, and is applied and emptied after the last sheet.
     */
    class WorksheetNames {

        private Map<String, WorksheetName> _sheetNames;

        private WorksheetNames() {
            _sheetNames = new HashMap<String, WorksheetName>();
        }

        Map<String, WorksheetName> getSheetNames() {
            return _sheetNames;
        }

        /**
         * One entry per sheet, keyed and valued by the name the sheet has at this moment, before
         * any rename.
         */
        private void extractOriginalSheetNamesFromWorkbook(WorksheetCollection worksheets) {
            for (int sheetIndex = 0; sheetIndex < worksheets.getCount(); sheetIndex++) {
                Worksheet worksheet = worksheets.get(sheetIndex);
                getSheetNames().put(worksheet.getName(), new WorksheetName(worksheet.getName()));
            }
        }

        private void resetSheetNames() {
            getSheetNames().clear();
        }

        /**
         * Copies only the translation and quotes flag onto the entry already registered under the
         * same original name, rather than storing the picked object. A null argument or a name
         * that extractOriginalSheetNamesFromWorkbook never registered is ignored.
         */
        private void setSheetNameTranslation(WorksheetName pickedSheetName) {
            if (pickedSheetName != null) {
                WorksheetName worksheetName = getSheetNames().get(pickedSheetName.getOriginalSheetName());
                if (worksheetName != null) {
                    worksheetName.setTranslationForSheetName(pickedSheetName.getTranslatedSheetName(), pickedSheetName.quotesDisappeared());
                }
            }
        }

        /**
         * An empty registry does nothing. Otherwise each entry looks up its sheet by the original
         * name when quotesDisappeared is set and by the translated name when it is not, then the
         * registry is cleared, so a repeated call finds it empty and does nothing.
         */
        private void translateDelayedWorksheetNames(WorksheetCollection worksheets) {
            Map<String, WorksheetName> sheetNames = getSheetNames();
            if (!sheetNames.isEmpty()) {
                for (Entry<String, WorksheetName> entry : getSheetNames().entrySet()) {
                    Worksheet worksheet = null;
                    WorksheetName worksheetName = entry.getValue();
                    worksheet = (worksheetName.quotesDisappeared()) //
                            ? worksheets.get(worksheetName.getOriginalSheetName()) //
                            : worksheets.get(worksheetName.getTranslatedSheetName());
                    // A lookup that finds no sheet yields null and is passed over. A rename
                    // happens only when the sheet found still carries the recorded original name.
                    if ((worksheet != null) && (worksheetName.getOriginalSheetName().equals(worksheet.getName()))) {
                        worksheet.setName(worksheetName.getTranslatedSheetName());
                    }
                }
                resetSheetNames();
            }
        }
    }

    /**
     * Handed to the validation iterator in initValidationIterator, which calls back here for each
     * validation it emits. The texts become ExcelObjects routed through handleExcelObject like any
     * other content.
     */
    private class DocumentIteratorCallbackImplementation implements DocumentIteratorCallback {

        @Override
        public void handleDataValidationComments(Validation validation) throws Exception {
            // The four texts are checked one by one, and a blank one or one made only of special
            // or invalid characters is skipped. Each text kept yields its own object, all pointing
            // at the same Validation, and the object type tells the consumer which of the four
            // texts it stands for.
            String validationInputTitle = validation.getInputTitle();
            if (StringUtils.isNotBlank(validationInputTitle) && !isSpecialCharsOrInvalidCharsOnly(validationInputTitle)) {
                ExcelObject excelObject = new ExcelObject(ExcelObject.ExcelObjectType.VALIDATION_INPUT_TITLE);
                excelObject.setValidation(validation);
                handleExcelObject(excelObject);
            }

            String validationInputMessage = validation.getInputMessage();
            if (StringUtils.isNotBlank(validationInputMessage) && !isSpecialCharsOrInvalidCharsOnly(validationInputMessage)) {
                ExcelObject excelObject = new ExcelObject(ExcelObject.ExcelObjectType.VALIDATION_INPUT_MESSAGE);
                excelObject.setValidation(validation);
                handleExcelObject(excelObject);
            }

            String validationErrorTitle = validation.getErrorTitle();
            if (StringUtils.isNotBlank(validationErrorTitle) && !isSpecialCharsOrInvalidCharsOnly(validationErrorTitle)) {
                ExcelObject excelObject = new ExcelObject(ExcelObject.ExcelObjectType.VALIDATION_ERROR_TITLE);
                excelObject.setValidation(validation);
                handleExcelObject(excelObject);
            }

            String validationErrorMessage = validation.getErrorMessage();
            if (StringUtils.isNotBlank(validationErrorMessage) && !isSpecialCharsOrInvalidCharsOnly(validationErrorMessage)) {
                ExcelObject excelObject = new ExcelObject(ExcelObject.ExcelObjectType.VALIDATION_ERROR_MESSAGE);
                excelObject.setValidation(validation);
                handleExcelObject(excelObject);
            }
        }

        @Override
        public void handleInCellDropDown(Validation validation) throws Exception {
            // The drop-down list comes from the validation's first formula, which passes the same
            // blank and special-character filter as the comment texts.
            String validationFormula = validation.getFormula1();
            if (StringUtils.isNotBlank(validationFormula) && !isSpecialCharsOrInvalidCharsOnly(validationFormula)) {
                ExcelObject excelObject = new ExcelObject(ExcelObject.ExcelObjectType.VALIDATION_DROP_DOWN_LIST);
                excelObject.setValidation(validation);
                handleExcelObject(excelObject);
            }
        }
    }

    /**
     * One planned source column. In non-multilingual mode a single target index is used, with -1
     * meaning no target column. Multilingual mode uses a list of target columns instead, and
     * whichever of the two the chosen constructor doesn't set stays at its default (0 or null). A
     * length-restriction index of -1 means none.
     */
    private class UniqueColumn {

        private int _sourceColumnIndex;
        private int _targetColumnIndex;
        private List<TargetColumn> _targetColumns;
        private int _lengthRestrictionColumnIndex;
        private List<CustomAttribute> _customAttributeColumns;

        private UniqueColumn(int sourceColumnIndex, int targetColumnIndex, int lengthRestrictionColumnIndex, List<CustomAttribute> customAttributeColumns) {
            _sourceColumnIndex = sourceColumnIndex;
            _targetColumnIndex = targetColumnIndex;
            _lengthRestrictionColumnIndex = lengthRestrictionColumnIndex;
            _customAttributeColumns = customAttributeColumns;
        }

        /**
         * Leaves _targetColumnIndex at 0. In multilingual mode handleCell builds targets from the
         * list and does not use that index.
         */
        private UniqueColumn(int sourceColumnIndex, List<TargetColumn> targetColumns, int lengthRestrictionColumnIndex, List<CustomAttribute> customAttributeColumns) {
            _sourceColumnIndex = sourceColumnIndex;
            _targetColumns = targetColumns;
            _lengthRestrictionColumnIndex = lengthRestrictionColumnIndex;
            _customAttributeColumns = customAttributeColumns;
        }

        List<CustomAttribute> getCustomAttributeColumns() {
            return _customAttributeColumns;
        }

        int getLengthRestrictionColumnIndex() {
            return _lengthRestrictionColumnIndex;
        }

        int getSourceColumnIndex() {
            return _sourceColumnIndex;
        }

        int getTargetColumnIndex() {
            return _targetColumnIndex;
        }

        List<TargetColumn> getTargetColumns() {
            return _targetColumns;
        }
    }

    /**
     * One planned source row with its target row. The target row is -1 when the row config names
     * no target.
     */
    private class UniqueRow {

        private int _sourceRowIndex;
        private int _targetRowIndex;

        private UniqueRow(int sourceColumnIndex, int targetColumnIndex) {
            _sourceRowIndex = sourceColumnIndex;
            _targetRowIndex = targetColumnIndex;
        }

        int getSourceRowIndex() {
            return _sourceRowIndex;
        }

        int getTargetRowIndex() {
            return _targetRowIndex;
        }
    }

    private static final Log _logger = LogFactory.getLog(ExcelDocumentIterator.class);
    /**
     * Compiled once from the soft-return constant and used only to test whether a cell holds one.
     * The split itself in handleCellParagraph searches for the plain constant with indexOf.
     */
    private static final Pattern SOFT_RETURN_REGEX = Pattern.compile(ExcelConstants.SOFT_RETURN);

    private Configuration _officeConfiguration;
    private ExcelDocumentConfig _documentConfig;
    private ExcelWriterCallback _writerCallback;
    private ExcelAlignerCallback _alignerCallback;
    private ExtractionSupport _extractionSupport;
    private ValidationIterator _validationIterator;
    private String _filtersVersion;
    private Locale _sourceLocale;
    /**
     * Copied from the config at construction. When true, the formula handler and validation
     * iterator are never created, so every use of them sits behind a !isMultilingual() check.
     */
    private boolean _multilingual;
    /**
     * Stays null when the config's number regexp is blank, and then no text cell is ever treated
     * as a number by pattern.
     */
    private Pattern _numberRegexp;
    /**
     * Set true just before a cell is split into paragraphs and cleared once a leading soft return
     * has been stripped. This keeps the leading-soft-return check to the first paragraph of a
     * cell.
     */
    private boolean _isNewCell;
    /**
     * Last index seen by handleNewRowOrColumn, counted from 1. It starts at 0, so the first row or
     * column always moves the counter.
     */
    private int _lastRowOrColumnIndex;
    /**
     * Cumulative number of rows or columns reported to the callback. It only grows, across
     * worksheets and across iterate calls.
     */
    private int _newRowOrColumnCounter;
    private ExcelFormulaHandler _excelFormulaHandler;
    /**
     * Sheet-name registry used only in aligner mode when sheet names are translated.
     */
    private WorksheetNames _worksheetNames;

    /**
     * Constructor method;
     * 
     * @param documentConfig
     * @param alignerCallback
     * @param sourceLocale
     * @param officeConfiguration
     * @param filtersVersion
     */
    public ExcelDocumentIterator(final ExcelDocumentConfig documentConfig, final ExcelAlignerCallback alignerCallback, final Locale sourceLocale, final Configuration officeConfiguration, final String filtersVersion) {
        // Aligner mode: the writer callback is null. The filters version is kept for the version
        // checks, and Integer.parseInt reads it, so a non-null value must be numeric.
        this(documentConfig, null, alignerCallback, sourceLocale, officeConfiguration, filtersVersion);
    }

    /**
     * Constructor method;
     * 
     * @param documentConfig
     * @param writerCallback
     * @param sourceLocale
     * @param officeConfiguration
     */
    public ExcelDocumentIterator(final ExcelDocumentConfig documentConfig, final ExcelWriterCallback writerCallback, final Locale sourceLocale, final Configuration officeConfiguration) {
        // Writer mode: the filters version is null. cellIsInProcessedArray reads that as "in
        // writer", and isVersionUnderTenFileAligning reads it as "not under ten".
        this(documentConfig, writerCallback, null, sourceLocale, officeConfiguration, null);
    }

    /**
     * Constructor method;
     * 
     * @param documentConfig
     * @param writerCallback
     * @param alignerCallback
     * @param sourceLocale
     * @param officeConfiguration
     * @param filtersVersion
     */
    private ExcelDocumentIterator(final ExcelDocumentConfig documentConfig, final ExcelWriterCallback writerCallback, final ExcelAlignerCallback alignerCallback, final Locale sourceLocale, final Configuration officeConfiguration, final String filtersVersion) {
        _officeConfiguration = officeConfiguration;
        _documentConfig = documentConfig;
        _writerCallback = writerCallback;
        _alignerCallback = alignerCallback;
        // Built before the formula handler, because the handler factory call below needs this
        // extraction support.
        _extractionSupport = createExtractionSupportInstance(sourceLocale, officeConfiguration);
        _filtersVersion = filtersVersion;
        setSourceLocale(sourceLocale);
        setMultilingual(documentConfig.isGenerateMultilingualTarget());
        String numberRegexp = documentConfig.getNumberRegexp();
        // A blank regexp leaves the pattern unset. A non-blank but malformed one makes
        // Pattern.compile throw, so construction fails.
        if (StringUtils.isNotBlank(numberRegexp)) {
            setNumberRegexp(Pattern.compile(numberRegexp));
        }
        _lastRowOrColumnIndex = 0;
        _newRowOrColumnCounter = 0;

        // In multilingual mode formulas and validations are never extracted, so neither the
        // formula handler nor the validation iterator is created.
        if (!isMultilingual()) {
            _excelFormulaHandler = ExcelFormulaHandlerFactory.getExcelFormulaHandler(_extractionSupport);
            initValidationIterator();
        }
        _worksheetNames = new WorksheetNames();
    }

    /**
     * Iterates over the document; first on worksheets, then on cells;
     * 
     * @param workbook
     * @throws Exception
     */
    public void iterate(final Workbook workbook) throws Exception {

        WorksheetCollection worksheets = workbook.getWorksheets();
        ExcelDocumentConfig documentConfig = getDocumentConfig();
        ExcelWriterCallback writerCallback = getWriterCallback();

        // All sheets are processed first. Only then does the writer get its single
        // paragraph-reader callback, and the aligner gets no closing call here.
        iterateWorksheets(documentConfig, worksheets);

        if (writerCallback != null) {
            writerCallback.handleXliffParagraphReaderCallback();
        }
    }

    private void iterateWorksheets(final ExcelDocumentConfig documentConfig, final WorksheetCollection worksheets) throws Exception {
        int sheetsCount = worksheets.getCount();

        boolean translateHiddenSheets = documentConfig.translateHiddenSheets();
        boolean translateSheetNames = documentConfig.translateSheetNames();
        boolean isInAligner = getAlignerCallback() != null;
        // The registry is filled only when an aligner is present and sheet names are translated,
        // before any sheet is visited, so it holds the untouched names.
        if (translateSheetNames && isInAligner) {
            getWorksheetNames().extractOriginalSheetNamesFromWorkbook(worksheets);
        }

        if (!documentConfig.fullTranslation()) { // if fullTranslation ==
                                                 // true, it's impossible to get
                                                 // WorksheetConfig instance
                                                 // from documentConfig, it
                                                 // tends to be null

            Set<Entry<String, WorksheetConfig>> worksheetConfigSet = documentConfig.getWorksheetConfigMap().entrySet();
            // The entry is read before the size check, so the config map must hold at least one
            // entry when fullTranslation is false; calling next() on an empty set throws
            // NoSuchElementException.
            Entry<String, WorksheetConfig> entry = worksheetConfigSet.iterator().next();
            // A single "*" key applies that one config to every sheet, visited by position from 0
            // to the sheet count minus 1.
            if (worksheetConfigSet.size() == 1 && entry.getKey().equals("*")) { // if
                                                                               // Default
                                                                               // worksheet
                                                                               // set

                if (isMultilingual()) {
                    // The multilingual config counter on ExcelObjectAligner is static state. It is
                    // initialized once for the "*" case, stepped once per config entry in the
                    // other branch and reset after that loop.
                    ExcelObjectAligner.initializeMultilingualWorksheetConfigNo();
                }
                // to all worksheets
                WorksheetConfig worksheetConfig = entry.getValue();

                for (int sheetIndex = 0; sheetIndex < sheetsCount; sheetIndex++) {
                    Worksheet worksheet = worksheets.get(sheetIndex);
                    handleWorksheet(worksheet, worksheetConfig, translateHiddenSheets, translateSheetNames, documentConfig);
                }
            } else {
                // Sheets are visited in the order of the config map's entry set, not workbook
                // order. Keys are sheet names or zero-based indexes depending on
                // isWorksheetConfigByName, and a non-numeric key in index mode throws
                // NumberFormatException.
                for (Entry<String, WorksheetConfig> worksheetConfigEntry : worksheetConfigSet) {
                    if (isMultilingual()) {
                        ExcelObjectAligner.calculateMultilingualWorksheetConfigNo();
                    }
                    WorksheetConfig worksheetConfig = worksheetConfigEntry.getValue();
                    Worksheet worksheet = null;
                    String sheetname;
                    if (documentConfig.isWorksheetConfigByName()) {
                        sheetname = worksheetConfigEntry.getKey();
                        // A name that matches no sheet gives null here, and handleWorksheet then
                        // throws.
                        worksheet = worksheets.get(sheetname);
                    } else {
                        int sheetIndex = Integer.parseInt(worksheetConfigEntry.getKey());
                        worksheet = worksheets.get(sheetIndex);
                    }
                    handleWorksheet(worksheet, worksheetConfig, translateHiddenSheets, translateSheetNames, documentConfig);
                }
                if (isMultilingual()) {
                    ExcelObjectAligner.resetMultilingualWorksheetConfigNo();
                }
            }
        } else {
            // Full translation: every sheet is visited with a null config, which in
            // handleWorksheet means no row or column restrictions and no protection check.
            for (int sheetIndex = 0; sheetIndex < sheetsCount; sheetIndex++) {
                Worksheet worksheet = worksheets.get(sheetIndex);
                handleWorksheet(worksheet, null, translateHiddenSheets, translateSheetNames, documentConfig);
            }
        }
        // Renames are applied only after the loop. This keeps the original names valid for the
        // by-name sheet lookups made while iterating.
        if (isInAligner && translateSheetNames) {
            getWorksheetNames().translateDelayedWorksheetNames(worksheets);
        }
    }

    /**
     * Iterates over all worksheet cells;
     * 
     * @param cells
     * @param rowConfigs
     * @param columnConfigs
     * @param fromRow
     * @param toRow
     * @param fromColumn
     * @param customAttributeRow
     * @param documentConfig
     * @throws Exception
     */
    protected void iterateCells(final Cells cells, final List<RowConfig> rowConfigs, final List<ColumnConfig> columnConfigs, //
            final Integer fromRow, final int toRow, final Integer fromColumn, final CustomAttribute customAttributeRow, final ExcelDocumentConfig documentConfig) throws Exception {

        // The highest column index that holds data, used as an inclusive bound. For data in
        // columns 0 to 3 it is 3, and the loops visit four columns.
        int columnsNumber = cells.getMaxDataColumn();

        // The multilingual path passes false for all three flags. It therefore always takes the
        // config-driven path, and skipCell always skips formula cells and cells in hidden rows or
        // columns.
        if (isMultilingual()) { // multilingual document config
            if (documentConfig.extractCellOrderByColumn()) {
                iterateCellsColumnByColumn(cells, rowConfigs, columnConfigs, fromRow, toRow, fromColumn, columnsNumber, //
                        customAttributeRow, false, false, false);
            } else {
                iterateCellsRowByRow(cells, rowConfigs, columnConfigs, fromRow, toRow, fromColumn, columnsNumber, //
                        customAttributeRow, false, false, false);
            }
        } else { // not multilingual document config
            boolean translateFormulaCells = documentConfig.translateFormulaCells();
            boolean translateHiddenCells = documentConfig.translateHiddenCells();
            boolean fullTranslation = documentConfig.fullTranslation();
            // The order setting decides whether the outer loop runs over columns or rows, and so
            // whether the row/column counter tracks columns or rows.
            if (documentConfig.extractCellOrderByColumn()) {
                iterateCellsColumnByColumn(cells, rowConfigs, columnConfigs, fromRow, toRow, fromColumn, //
                        columnsNumber, customAttributeRow, fullTranslation, //
                        translateFormulaCells, translateHiddenCells);
            } else {
                iterateCellsRowByRow(cells, rowConfigs, columnConfigs, fromRow, toRow, fromColumn, //
                        columnsNumber, customAttributeRow, fullTranslation, //
                        translateFormulaCells, translateHiddenCells);
            }
        }
    }

    private void iterateCellsColumnByColumn(final Cells cells, final List<RowConfig> rowConfigs, final List<ColumnConfig> columnConfigs, //
            final Integer fromRow, final int toRow, final Integer fromColumn, final int columnsNumber, //
            final CustomAttribute customAttributeRow, final boolean fullTranslation, //
            final boolean translateFormulaCells, final boolean translateHiddenCells) throws Exception {

        if (fullTranslation) {
            // Full translation visits every cell from (0,0) to (toRow, columnsNumber), with no
            // target cell (-1), no length-restriction column and an empty column-attribute list.
            for (int columnIndex = 0; columnIndex <= columnsNumber; columnIndex++) {

                // Called once per column before its cells, so here the counter steps per column.
                handleNewRowOrColumn(columnIndex);
                for (int rowIndex = 0; rowIndex <= toRow; rowIndex++) {

                    handleCell(cells, rowIndex, columnIndex, -1, -1, null, //
                            -1, customAttributeRow, ExcelConstants.EMPTY_CUSTOM_ATTR_LIST, //
                            translateFormulaCells, translateHiddenCells);
                }
            }
        } else {
            // Both plans are built once per worksheet and reused for every outer step. fromRow and
            // fromColumn are unboxed to int here, so they must be non-null on this path.
            List<UniqueRow> uniqueRows = createUniqueRows(toRow, rowConfigs, fromRow);
            List<UniqueColumn> uniqueColumns = createUniqueColumns(columnsNumber, columnConfigs, fromColumn);

            for (UniqueColumn uniqueColumn : uniqueColumns) {

                int sourceColumnIndex = uniqueColumn.getSourceColumnIndex();
                int targetColumnIndex = uniqueColumn.getTargetColumnIndex();
                List<TargetColumn> targetColumns = uniqueColumn.getTargetColumns();
                int lengthRestrictionColumnIndex = uniqueColumn.getLengthRestrictionColumnIndex();
                List<CustomAttribute> customAttributeColumns = uniqueColumn.getCustomAttributeColumns();

                // Reported with the source column index, not the target.
                handleNewRowOrColumn(sourceColumnIndex);
                for (UniqueRow uniqueRow : uniqueRows) {

                    int sourceRowIndex = uniqueRow.getSourceRowIndex();
                    int targetRowIndex = uniqueRow.getTargetRowIndex();

                    handleCell(cells, sourceRowIndex, sourceColumnIndex, targetRowIndex, //
                            targetColumnIndex, targetColumns, lengthRestrictionColumnIndex, //
                            customAttributeRow, customAttributeColumns, translateFormulaCells, //
                            translateHiddenCells);
                }
            }
        }
    }

    private void iterateCellsRowByRow(final Cells cells, final List<RowConfig> rowConfigs, //
            final List<ColumnConfig> columnConfigs, final Integer fromRow, final int toRow, final Integer fromColumn, //
            final int columnsNumber, final CustomAttribute customAttributeRow, final boolean fullTranslation, //
            final boolean translateFormulaCells, final boolean translateHiddenCells) throws Exception {
        if (fullTranslation) {
            for (int rowIndex = 0; rowIndex <= toRow; rowIndex++) {
                // Called once per row before its cells, so here the counter steps per row.
                handleNewRowOrColumn(rowIndex);
                for (int columnIndex = 0; columnIndex <= columnsNumber; columnIndex++) {
                    handleCell(cells, rowIndex, columnIndex, -1, -1, null, -1, //
                            customAttributeRow, ExcelConstants.EMPTY_CUSTOM_ATTR_LIST, //
                            translateFormulaCells, translateHiddenCells);
                }
            }
        } else {
            List<UniqueRow> uniqueRows = createUniqueRows(toRow, rowConfigs, fromRow);
            List<UniqueColumn> uniqueColumns = createUniqueColumns(columnsNumber, columnConfigs, fromColumn);

            for (UniqueRow uniqueRow : uniqueRows) {

                int sourceRowIndex = uniqueRow.getSourceRowIndex();
                int targetRowIndex = uniqueRow.getTargetRowIndex();

                // Reported with the source row index, even when the row config maps it to another
                // target row.
                handleNewRowOrColumn(sourceRowIndex);
                for (UniqueColumn uniqueColumn : uniqueColumns) {

                    int sourceColumnIndex = uniqueColumn.getSourceColumnIndex();
                    int targetColumnIndex = uniqueColumn.getTargetColumnIndex();
                    List<TargetColumn> targetColumns = uniqueColumn.getTargetColumns();
                    int lengthRestrictionColumnIndex = uniqueColumn.getLengthRestrictionColumnIndex();
                    List<CustomAttribute> customAttributeColumns = uniqueColumn.getCustomAttributeColumns();

                    handleCell(cells, sourceRowIndex, sourceColumnIndex, targetRowIndex, //
                            targetColumnIndex, targetColumns, lengthRestrictionColumnIndex, //
                            customAttributeRow, customAttributeColumns, translateFormulaCells, //
                            translateHiddenCells);
                }
            }
        }
    }

    /**
     * Iterates over all cell paragraphs;
     * 
     * @throws Exception
     */
    private void iterateCellParagraphs(final CellHolder cellHolder) throws Exception {

        Cell sourceCell = cellHolder.getSourceCell();

        // The text is taken from ExcelUtils using the source locale, and the same string feeds the
        // formula analysis, the number checks and the paragraph split.
        String cellText = ExcelUtils.getStringValue(sourceCell, getSourceLocale());

        // Formula parts are extracted only outside multilingual mode and outside aligning below
        // version ten. In those other cases a formula cell falls through to the branch below and
        // its string value is handled like plain text.
        if (sourceCell.isFormula() && !isVersionUnderTenFileAligning() && !isMultilingual()) {

            ExcelFormulaHandler excelFormulaHandler = getExcelFormulaHandler();
            if (shouldHandleFormula(excelFormulaHandler, sourceCell, cellText)) {
                // Sets the matcher on the handler before hasTranslatableParts reads it, and the
                // same handler instance is then attached to the FORMULA object.
                excelFormulaHandler.setTranslatableFormulaPartMatcher(cellText);
                if (excelFormulaHandler.hasTranslatableParts()) { // in order to
                                                                  // avoid
                                                                  // handling of
                                                                  // entire
                                                                  // formula (as
                                                                  // cell), if
                                                                  // it
                                                                  // contains no
                                                                  // translatable
                                                                  // parts

                    ExcelObject excelFormulaObject = new ExcelObject(ExcelObject.ExcelObjectType.FORMULA);
                    excelFormulaObject.setExcelFormulaHandler(excelFormulaHandler);
                    excelFormulaObject.setCellHolder(cellHolder);
                    handleExcelObject(excelFormulaObject);
                }
            }
        } else if (!isCellBool(sourceCell)) {

            Matcher matcher = SOFT_RETURN_REGEX.matcher(cellText);
            // Splitting happens only under the BREAK strategy and only when the text holds a soft
            // return. Otherwise the whole cell becomes a single CELL object.
            if (getDocumentConfig().getSoftReturnStrategyType() == SoftReturnStrategyType.BREAK && matcher.find()) {
                // Index 0 starts the first paragraph. One ExcelObject is reused for every
                // paragraph of the cell, and its text, characters and flags are overwritten on
                // each step.
                int lastParagraphBreakIndex = 0;
                ExcelObject cellParagraph = new ExcelObject(ExcelObject.ExcelObjectType.CELL_PARAGRAPH);
                setIsNewCell(true);
                handleCellParagraph(cellHolder, cellText, lastParagraphBreakIndex, cellParagraph);
            } else {
                ExcelObject cell = new ExcelObject(ExcelObject.ExcelObjectType.CELL);
                cell.setCellHolder(cellHolder);
                // The flag is set before hand-off. The writer ignores untranslatable cells, while
                // the aligner still receives them.
                cell.setTranslatable(isTextTranslatable(sourceCell, cellText, cell));
                handleExcelObject(cell);
            }
        }
    }

    private void iterateDataValidationComments(final Worksheet worksheet) throws Exception {
        // Emits the validations that handleCell collected while this sheet's cells were visited,
        // so it must run after iterateCells for the same sheet.
        getValidationIterator().iterateDataValidations(worksheet);
    }

    /**
     * Iterates over all worksheet charts;
     * 
     * @param worksheet
     * @throws Exception
     */
    private void iterateCharts(final Worksheet worksheet) throws Exception {

        ChartCollection charts = worksheet.getCharts();

        for (int i = 0; i < charts.getCount(); i++) {
            Chart chart = charts.get(i);
            handleChart(chart);
        }
    }

    /**
     * Iterates over all worksheet shapes;
     * 
     * @param worksheet
     * @throws Exception
     */
    private void iterateShapes(final Worksheet worksheet) throws Exception {

        ShapeCollection shapes = worksheet.getShapes();
        Cells cells = worksheet.getCells();
        ExcelDocumentConfig config = getDocumentConfig();

        for (int i = 0; i < shapes.getCount(); i++) {
            Shape shape = shapes.get(i);

            // Comment shapes are governed by the comment setting and all other shapes by the
            // shapes setting; each is handled only when its own setting allows.
            if (shape instanceof CommentShape) { // this is Comment shape
                if (config.translateCellComments()) {
                    CommentShape commentShape = (CommentShape) shape;
                    Comment comment = commentShape.getComment();
                    // The hidden-row/column test is made on the cell the comment belongs to, found
                    // by the comment's row and column.
                    if (config.translateHiddenCells() || !ExcelUtils.isInHiddenRowOrColumn(cells.get(comment.getRow(), comment.getColumn()))) {
                        handleShape(shape);
                    }
                }
            } else { // this is a shape that is not a comment shape
                if (config.extractShapesContent()) {
                    handleShape(shape);
                }
            }
        }
    }

    /**
     * Handles single excel worksheet;
     * 
     * @param worksheet
     * @param worksheetConfig
     * @param translateHiddenSheets
     * @throws Exception
     */
    protected void handleWorksheet(final Worksheet worksheet, final WorksheetConfig worksheetConfig, //
            final boolean translateHiddenSheets, final boolean translateSheetNames, //
            final ExcelDocumentConfig documentConfig) throws Exception {
        // A null sheet comes from a config key whose name or index matches no sheet in the
        // workbook.
        if (worksheet == null) {
            throw new RuntimeException(Messages.getString("ExcelDocumentIterator.0")); //$NON-NLS-1$
        }

        // A hidden sheet is skipped entirely, including its name, headers and shapes, unless
        // hidden sheets are to be translated.
        if (worksheet.isVisible() || translateHiddenSheets) {
            String sheetName = worksheet.getName();
            Cells cells = worksheet.getCells();
            // Inclusive last row: either the configured end row or the last row holding data.
            int toRow = getLastRowIndex(cells, worksheetConfig);
            Integer fromRow = null;
            Integer fromColumn = null;
            List<ColumnConfig> columnConfigs = null;
            List<RowConfig> rowConfigs = null;
            CustomAttribute customAttributeRow = null;

            if (worksheetConfig != null) { // fullTranslation = false
                // The protection check runs only when a sheet config exists. With full translation
                // the config is null and protected sheets are still processed.
                if (isWorksheetProtected(worksheet)) {
                    _logger.info(String.format(Messages.getString("ExcelDocumentIterator.7"), sheetName)); //$NON-NLS-1$
                    return;
                }
                // fromRow falls back to 0 when the config gives none. fromColumn is passed on as
                // returned and is later unboxed to int.
                fromRow = worksheetConfig.fromRow() != null ? Integer.valueOf(worksheetConfig.fromRow()) : 0;
                fromColumn = worksheetConfig.fromColumn();
                columnConfigs = worksheetConfig.getColumns();
                rowConfigs = worksheetConfig.getRows();
                customAttributeRow = getCustomAttributeRow(worksheetConfig);
            }

            if (_logger.isDebugEnabled()) {
                _logger.debug(String.format(Messages.getString("ExcelDocumentIterator.1"), sheetName)); //$NON-NLS-1$
            }

            if (!isMultilingual()) {
                // The sheet name and the header/footer objects are handled before any cell, so
                // they come first for each sheet.
                handleSheet(documentConfig, worksheet, sheetName, translateSheetNames);

                if (documentConfig.extractHeaderAndFooter()) {
                    // process header and footer
                    handleMarginContent(worksheet, new ExcelMarginContent(true, worksheet));
                    handleMarginContent(worksheet, new ExcelMarginContent(false, worksheet));
                }
            }

            iterateCells(cells, rowConfigs, columnConfigs, fromRow, toRow, fromColumn, customAttributeRow, documentConfig);

            if (!isMultilingual()) {
                // The remaining content is handled after the cells. Validations come first because
                // they were collected during the cell pass, then charts if enabled, then shapes,
                // which sort out comments and shapes inside iterateShapes.
                iterateDataValidationComments(worksheet);

                if (documentConfig.extractChartsContent()) {
                    iterateCharts(worksheet);
                }
                iterateShapes(worksheet);
            }
        }
    }

    private void handleSheet(final ExcelDocumentConfig documentConfig, final Worksheet worksheet, //
            final String sheetName, final boolean translateSheetNames) throws Exception {
        // Nothing is emitted when sheet names aren't translated, or when the name is blank or made
        // only of special or invalid characters.
        if ((translateSheetNames) && (StringUtils.isNotBlank(sheetName)) //
                && (!isSpecialCharsOrInvalidCharsOnly(sheetName))) {
            ExcelObject excelObject = new ExcelObject(ExcelObjectType.WORKSHEET);
            excelObject.setWorksheet(worksheet);
            // In aligner mode a fresh WorksheetName is attached, so the aligner can put the
            // translated name on it during handleExcelObject.
            if ((getAlignerCallback() != null) && (documentConfig.translateSheetNames())) {
                excelObject.assignSheetName(new WorksheetName(worksheet.getName()));
            }
            handleExcelObject(excelObject);
            if ((getAlignerCallback() != null) && (excelObject.getSheetName() != null)) {
                // The translation is copied into the registry and the object's reference is then
                // cleared. The formula handler gets the same registry object each time, so it sees
                // the translations recorded for the sheets handled so far.
                getWorksheetNames().setSheetNameTranslation(excelObject.getSheetName());
                excelObject.resetSheetName();
                getExcelFormulaHandler().setWorksheetNames(getWorksheetNames());
            }
        }
    }

    /**
     * Handles worksheet header and footer;
     * 
     * @param worksheet
     * @param excelMarginContent
     * @throws Exception
     */
    private void handleMarginContent(final Worksheet worksheet, final ExcelMarginContent excelMarginContent) throws Exception {

        // One handler per margin-content object, holding the extraction support for checking each
        // section.
        ExcelMarginContentHandler marginContentHandler = new ExcelMarginContentHandler(excelMarginContent, getExtractionSupport());

        Map<String, List<ExcelMarginContent>> translatableSectionsContent = //
                iterateMarginContentSections(worksheet.getPageSetup(), marginContentHandler);

        // The parsed sections are stored on the handler before the object is built, so the
        // callback can read them through the object.
        marginContentHandler.setTranslatableSections(translatableSectionsContent);

        ExcelObject marginContent = new ExcelObject(ExcelObject.ExcelObjectType.MARGIN_CONTENT);
        // With no translatable section the object is still passed on: the writer then skips it,
        // and the aligner still receives it.
        if (translatableSectionsContent.isEmpty()) {
            marginContent.setTranslatable(false);
        }
        marginContent.setWorksheet(worksheet);
        marginContent.setMarginContentHandler(marginContentHandler);

        handleExcelObject(marginContent);

        // With a different first page or different odd/even pages, and not all content written
        // yet, the allowed length is reset and the same margin-content object is handled again.
        // That emits another MARGIN_CONTENT object, and the recursion ends only once
        // isWholeContentWritten reports true or neither flag is set.
        if ((excelMarginContent.isDifferentFirst() || excelMarginContent.isDifferentOddEven()) && !excelMarginContent.isWholeContentWritten()) {
            excelMarginContent.resetAllowedLength();
            handleMarginContent(worksheet, excelMarginContent);
        }
    }

    /**
     * Iterates over header and footer sections;
     * 
     * @param pageSetup
     * @param marginContentHandler
     */
    private Map<String, List<ExcelMarginContent>> iterateMarginContentSections(PageSetup pageSetup, //
            final ExcelMarginContentHandler marginContentHandler) {

        ExcelMarginContent excelMarginContent = marginContentHandler.getMarginContent();
        Map<String, List<ExcelMarginContent>> translatableSectionsContent = new LinkedHashMap<String, List<ExcelMarginContent>>();

        for (int i = 0; i < 3; i++) { // left, center and right section

            // A null section is skipped, so the map holds only the sections that exist and have
            // translatable parts.
            String marginContent = marginContentHandler.fetchMarginContent(pageSetup, i);

            if (marginContent != null) {
                List<ExcelMarginContent> translatableMarginContentSection = handleMarginContentSection(marginContent, marginContentHandler);

                if (translatableMarginContentSection != null) {
                    String key = marginContentHandler.getMarginContentName();
                    // The key is the handler's margin-content name, a space and the section index;
                    // a name N and index 2 give "N 2". The LinkedHashMap keeps insertion order,
                    // from 0 to 2.
                    translatableSectionsContent.put(key + " " + i, translatableMarginContentSection);
                }
            }
        }
        return translatableSectionsContent;
    }

    private List<ExcelMarginContent> handleMarginContentSection(final String sectionContent, //
            final ExcelMarginContentHandler marginContentHandler) {

        List<ExcelMarginContent> parsedMarginContent = marginContentHandler.parseContent(sectionContent);

        // A null, empty or fully untranslatable parse returns null, and the caller leaves that
        // section out of the map.
        if (parsedMarginContent != null && !parsedMarginContent.isEmpty() //
                && marginContentHandler.checkWhetherThereIsTranslatableContent(parsedMarginContent)) {
            // calculate and set length restriction within a single segment;
            marginContentHandler.getMarginContent().calculateAndSetMarginContentLengthRestriction(parsedMarginContent);

            return parsedMarginContent;
        }
        return null;
    }

    /**
     * Handles single excel cell;
     * 
     * @param cells
     * @param sourceRowIndex
     * @param sourceColumnIndex
     * @param targetRowIndex
     * @param targetColumnIndex
     * @param targetColumns
     * @param lengthRestrictionColumnIndex
     * @param customAttributeRow
     * @param customAttributeColumns
     * @param translateFormulaCells
     * @param translateHiddenCells
     * @throws Exception
     */
    private void handleCell(final Cells cells, final int sourceRowIndex, final int sourceColumnIndex, //
            final int targetRowIndex, final int targetColumnIndex, final List<TargetColumn> targetColumns, //
            final int lengthRestrictionColumnIndex, final CustomAttribute customAttributeRow, //
            final List<CustomAttribute> customAttributeColumns, final boolean translateFormulaCells, //
            final boolean translateHiddenCells) throws Exception {

        Cell sourceCell = cells.get(sourceRowIndex, sourceColumnIndex);
        // Skipped cells return before the debug log and before their validation is collected, so
        // validations on skipped cells are never emitted.
        if (skipCell(sourceCell, translateFormulaCells, translateHiddenCells)) {
            return;
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug(String.format(Messages.getString("ExcelDocumentIterator.3"), sourceCell.getStringValue())); //$NON-NLS-1$
        }

        // The length-restriction cell sits in the source row at the configured column. It is null
        // when the column index is -1.
        Cell lengthRestrictionCell = getLengthtRestrictionCell(cells, sourceRowIndex, lengthRestrictionColumnIndex);

        CellHolder cellHolder;

        if (!isMultilingual()) { // not multilingual document config
            // Collected here for emission later, after the whole cell pass, by
            // iterateDataValidationComments.
            getValidationIterator().collectValidation(sourceCell.getValidation());

            Cell targetCell = defineTargetCell(cells, sourceRowIndex, sourceColumnIndex, targetRowIndex, targetColumnIndex);

            cellHolder = createCellHolder(cells, sourceCell, targetCell, lengthRestrictionCell, //
                    sourceRowIndex, customAttributeColumns, sourceColumnIndex, customAttributeRow);
        } else { // multilingual document config
            // Multilingual mode may yield several target cells, one per target column, held as a
            // list in the cell holder.
            List<Cell> targetCells = defineTargetCells(cells, sourceRowIndex, sourceColumnIndex, targetRowIndex, targetColumns);

            cellHolder = createCellHolder(cells, sourceCell, targetCells, lengthRestrictionCell, //
                    sourceRowIndex, customAttributeColumns, sourceColumnIndex, customAttributeRow);
        }

        // The holder now carries the source, targets, length-restriction cell and custom
        // attributes for the paragraph pass.
        iterateCellParagraphs(cellHolder);
    }

    /**
     * Handles case when new row or column starts in excel worksheet;
     * 
     * @param incomingIndex
     * @throws XliffNotificationException
     */
    private void handleNewRowOrColumn(int incomingIndex) throws XliffNotificationException {

        incomingIndex++; // count to 1, not to 0;

        int lastRowOrColumnIndex = getLastRowOrColumnIndex();

        // Moving forward adds the gap to the counter. Starting from last 0, index 0 becomes 1 and
        // adds 1, index 1 becomes 2 and adds 1, and a jump to index 4 (5) adds 3, giving a counter
        // of 5.
        if (lastRowOrColumnIndex < incomingIndex) {
            incrementNewRowsOrColumnsCounter(incomingIndex - lastRowOrColumnIndex);
            setLastRowOrColumnIndex(incomingIndex);
        } else if (lastRowOrColumnIndex > incomingIndex) { // when new worksheet

            // Going backward, as when a new worksheet restarts at index 0 after last 5, resets
            // last to 1 and adds 1, so the counter keeps growing across sheets. An equal index
            // leaves both values unchanged, but the callback is still called.
            setLastRowOrColumnIndex(incomingIndex);
            incrementNewRowsOrColumnsCounter(incomingIndex);
        }

        int newRowsOrColumnsCounter = getNewRowOrColumnCounter();
        ExcelWriterCallback writerCallback = getWriterCallback();
        ExcelAlignerCallback alignerCallback = getAlignerCallback();

        // The counter goes to the writer when present and otherwise to the aligner. This relies on
        // the aligner being set whenever the writer is null.
        if (writerCallback != null) {
            writerCallback.newRowOrColumn(newRowsOrColumnsCounter);
        } else {
            alignerCallback.newRowOrColumn(newRowsOrColumnsCounter);
        }
    }

    /**
     * Iterates over cell paragraphs and writes them separately. Called
     * recursively;
     * 
     * @param cellHolder
     * @param cellText
     * @param lastParagraphBreakIndex
     * @param cellParagraph
     * @throws Exception
     */
    private void handleCellParagraph(CellHolder cellHolder, String cellText, //
            int lastParagraphBreakIndex, ExcelObject cellParagraph) throws Exception {

        // -1 means the previous step found no further soft return, which ends the recursion.
        if (lastParagraphBreakIndex > -1) {

            int paragraphStartIndex;

            // 0 marks the first call for a cell, so the paragraph starts at the beginning of the
            // text.
            if (lastParagraphBreakIndex == 0) {
                paragraphStartIndex = 0;
            } else {
                paragraphStartIndex = lastParagraphBreakIndex + 1; // in order
                                                                   // not to add
                                                                   // the soft
                                                                   // return to
                                                                   // text
            }

            // Applies only on the first paragraph of a cell whose text starts with a soft return.
            // The leading break is dropped, the flag is cleared, and the aligner's object records
            // that the text began with one.
            if (isNewCell() && cellText.startsWith(ExcelConstants.SOFT_RETURN)) {
                paragraphStartIndex = 1; // in order not to add soft return to
                                         // text
                setIsNewCell(false);
                if (getAlignerCallback() != null) {
                    cellParagraph.setStartsWithSoftReturn(true);
                }
            }

            // The search starts one past the last break. For text "abc" + soft return + "de", with
            // the break at 3: the first call gives end 3 and text "abc", and the next gives start
            // 4, no further break, end 6 and text "de".
            int paragraphEndIndex = lastParagraphBreakIndex = cellText.indexOf(ExcelConstants.SOFT_RETURN, lastParagraphBreakIndex + 1);

            if (lastParagraphBreakIndex == -1) {
                paragraphEndIndex = cellText.length();
                // The last paragraph runs to the end of the text and is flagged so the consumer
                // knows the cell is complete.
                cellParagraph.setLastParagraph(true);
            }

            String cellParagraphText = cellText.substring(paragraphStartIndex, paragraphEndIndex);

            // The text must be set before rebuildParagraphCharacters, because that method reads
            // getParagraphLength from this object.
            cellParagraph.setParagraphText(cellParagraphText);

            Cell sourceCell = cellHolder.getSourceCell();

            // The paragraph font comes from the display style, while isTranslatable reads the cell
            // style's font.
            cellParagraph.setParagraphFont(sourceCell.getDisplayStyle().getFont());

            rebuildParagraphCharacters(paragraphStartIndex, paragraphEndIndex, //
                    sourceCell.getCharacters(), cellParagraph);

            cellParagraph.setTranslatable(isTextTranslatable(sourceCell, cellParagraphText, cellParagraph));

            cellParagraph.setCellHolder(cellHolder);
            handleExcelObject(cellParagraph);

            // Recursion depth equals the number of paragraphs in the cell, one call per paragraph
            // plus the final call that stops on -1.
            handleCellParagraph(cellHolder, cellText, lastParagraphBreakIndex, cellParagraph);
        }
    }

    /**
     * Handles single chart;
     * 
     * @param chart
     * @throws Exception
     */
    private void handleChart(final Chart chart) throws Exception {

        Title chartTitle = chart.getTitle();
        // Each title is handled only when visible, and each title that passes gets its own object.
        if (isTitleVisible(chartTitle)) {
            handleChartTitle(chartTitle);
        }

        Title chartXAxisTitle = chart.getCategoryAxis().getTitle();
        if (isTitleVisible(chartXAxisTitle)) {
            handleChartTitle(chartXAxisTitle);
        }

        Title chartSecondXAxisTitle = chart.getSecondCategoryAxis().getTitle();
        // The secondary category-axis title is considered only when the primary category-axis
        // title has non-null text.
        if (chartXAxisTitle.getText() != null && isTitleVisible(chartSecondXAxisTitle)) {
            handleChartTitle(chartSecondXAxisTitle);
        }

        Title chartYAxisTitle = chart.getValueAxis().getTitle();
        if (isTitleVisible(chartYAxisTitle)) {
            handleChartTitle(chartYAxisTitle);
        }

        Title chartSecondYAxisTitle = chart.getSecondValueAxis().getTitle();
        // The secondary value-axis title is considered only when the primary value-axis title has
        // non-null text.
        if (chartYAxisTitle.getText() != null && isTitleVisible(chartSecondYAxisTitle)) {
            handleChartTitle(chartSecondYAxisTitle);
        }

        Title chartZAxisTitle = chart.getSeriesAxis().getTitle();
        // The series-axis title is considered only for 3-D charts.
        if (chart.getIs3D() && isTitleVisible(chartZAxisTitle)) {
            handleChartTitle(chartZAxisTitle);
        }

        // Legend entries are handled only when the chart shows its legend.
        if (chart.getShowLegend()) {
            handleChartLegend(chart.getNSeries());
        }
    }

    /**
     * Handles chart title;
     * 
     * @param chartTitle
     * @throws Exception
     */
    private void handleChartTitle(final Title chartTitle) throws Exception {

        String chartTitleText = chartTitle.getText();

        // A title whose linked source starts with "=" takes its text from a formula and is
        // skipped. Titles are also skipped when aligning below version fourteen.
        if ((chartTitle.getLinkedSource() == null || !chartTitle.getLinkedSource().startsWith("=")) && isTextTranslatable(chartTitleText, chartTitle.characters(), chartTitle.getFont()) && !FiltersVersion.isVersionUnderFourteenFileAligning()) {
            ExcelObject excelObject = new ExcelObject(ExcelObject.ExcelObjectType.CHART_TITLE);
            excelObject.setChartTitle(chartTitle);
            handleExcelObject(excelObject);
        }
    }

    /**
     * Handles chart legend;
     * 
     * @param entries
     * @throws Exception
     */
    private void handleChartLegend(final SeriesCollection entries) throws Exception {
        for (int i = 0; i < entries.getCount(); i++) {
            Series legendEntry = entries.get(i);

            String legendEntryName = legendEntry.getName();// formula
            String legendEntryDisplayName = legendEntry.getDisplayName();

            // A name starting with "=" is skipped, while a blank name is allowed. The display name
            // is checked with null characters and font, so no font test is applied.
            if ((StringUtils.isBlank(legendEntryName) || !legendEntryName.startsWith("=")) && isTextTranslatable(legendEntryDisplayName, null, null) && !FiltersVersion.isVersionUnderFourteenFileAligning()) {
                ExcelObject excelObject = new ExcelObject(ExcelObject.ExcelObjectType.CHART_LEGEND_ENTRY);
                excelObject.setLegendEntry(legendEntry);
                handleExcelObject(excelObject);
            }
        }
    }

    /**
     * Handles excel shape object;
     * 
     * @param shape
     * @throws Exception
     */
    protected void handleShape(final Shape shape) throws Exception {

        if (shape != null) {

            // For SmartArt, each grouped shape is handled recursively first. The SmartArt shape's
            // own text is then still tested below.
            if (shape.isSmartArt()) {

                GroupShape groupShape = shape.getResultOfSmartArt();

                for (Shape gShape : groupShape.getGroupedShapes()) {

                    handleShape(gShape);
                }
            }

            String text = shape.getText();
            // All four checks must pass: non-blank text, extractable trimmed text, translatable
            // text by characters and font, and not only special or invalid characters.
            if (StringUtils.isNotBlank(text) && getExtractionSupport().isExtractable(text.trim()) //
                    && ExcelUtils.hasTranslatableText(shape.getCharacters(), shape.getFont()) //
                    && !isSpecialCharsOrInvalidCharsOnly(text)) {

                if (_logger.isDebugEnabled()) {
                    _logger.debug(String.format(Messages.getString("ExcelDocumentIterator.8"), text)); //$NON-NLS-1$
                }
                ExcelObject excelObject = new ExcelObject(ExcelObject.ExcelObjectType.SHAPE);
                excelObject.setShape(shape);
                handleExcelObject(excelObject);
            }
        }
    }

    /**
     * Performs actions specific to callback instance passed to the iterator;
     * 
     * @param excelObject
     * @throws Exception
     */
    protected void handleExcelObject(ExcelObject excelObject) throws Exception {

        ExcelWriterCallback writerCallback = getWriterCallback();
        ExcelAlignerCallback alignerCallback = getAlignerCallback();

        // The writer receives only translatable objects, while the aligner receives every object.
        // If both callbacks are null, nothing is passed on.
        if (writerCallback != null && excelObject.isTranslatable()) { // callback
                                                                      // is
                                                                      // ExcelWriter;
            writerCallback.write(excelObject);
        } else if (alignerCallback != null) { // callback is
                                              // ExcelAlignerCallback;
            alignerCallback.align(excelObject);
        }

        // Runs after either callback, so the margin-content trackers are set up in writer mode and
        // aligner mode alike.
        if (excelObject.isMarginContent()) {
            excelObject.getMarginContentHandler().setUpTrackersForNonUniversalMarginContent();
        }
    }

    /**
     * Creates extraction support instance from factory;
     * 
     * @param sourceLocale
     * @param officeConfiguration
     * @return
     */
    private ExtractionSupport createExtractionSupportInstance(Locale sourceLocale, Configuration officeConfiguration) {
        ExtractionSupportFactory extractionSupportFactory = new ExtractionSupportFactory();
        // The second factory argument is passed as null, and only the source locale and office
        // configuration select the support.
        return extractionSupportFactory.getExtractionSupport(sourceLocale, null, officeConfiguration);
    }

    /**
     * Creates instance of validation iterator;
     */
    private void initValidationIterator() {

        // Chosen by the filters version, which is null in writer mode. The callback and both flags
        // are set here, before any handleCell call collects validations into it.
        _validationIterator = ValidationIteratorFactory.getValidationIterator(getFiltersVersion());
        _validationIterator.setDocumentIteratorCallback(new DocumentIteratorCallbackImplementation());

        ExcelDocumentConfig documentConfig = getDocumentConfig();
        _validationIterator.setTranslateDataValidationComments(documentConfig.translateDataValidationComments());
        _validationIterator.setTranslateDropDownLists(documentConfig.translateDropDownLists());
    }

    /**
     * Checks whether worksheet is protected;
     * 
     * @param worksheet
     * @return
     */
    private boolean isWorksheetProtected(final Worksheet worksheet) {

        Protection protection = worksheet.getProtection();

        if (protection == null) {
            return false;
        }

        // Disallowing either content editing or object editing counts as protected. A sheet with a
        // protection object that allows both is still processed.
        if (!protection.getAllowEditingContent()) { // full sheet protection;
            return true;
        }

        if (!protection.getAllowEditingObject()) { // full sheet protection;
            return true;
        }

        return false;
    }

    /**
     * Gets last row number in the Worksheet;
     * 
     * @param cells
     * @param worksheetConfig
     * @return
     */
    private int getLastRowIndex(final Cells cells, final WorksheetConfig worksheetConfig) {

        if (worksheetConfig != null && worksheetConfig.isRowEndNumberConfigured()) {
            // A configured end row wins even if it lies beyond the last data row, and the loops
            // treat it as inclusive.
            return worksheetConfig.toRow();
        }
        return cells.getMaxDataRow();
    }

    /**
     * Gets the worksheet's custom attribute row, if it is configured;
     * 
     * @param worksheetConfig
     * @return
     */
    private CustomAttribute getCustomAttributeRow(final WorksheetConfig worksheetConfig) {

        // Null for full translation (no config) and for configs without an attribute row.
        if (worksheetConfig != null && worksheetConfig.isCustomAttributeRowConfigured()) {
            return worksheetConfig.getCustomAttributeRow();
        }
        return null;
    }

    /**
     * Checks whether cell content should be translated;
     * 
     * @param cell
     * @param translateFormulaCells
     * @param translateHiddenCells
     * @return
     */
    private boolean skipCell(final Cell cell, final boolean translateFormulaCells, //
            final boolean translateHiddenCells) {

        // The checks run in this order and the first match returns. An empty cell is skipped
        // before any flag is consulted.
        if (cell.getType() == 4) { // cell has no value assigned
            return true;
        }

        if (cell.isFormula() && !translateFormulaCells) { // formula cell is
                                                          // defined to be
                                                          // skipped;
            return true;
        }

        if (hasHideValueFormat(cell)) { // hidden cell value which is defined to
                                        // be skipped;
            return true;
        }

        if (!translateHiddenCells && ExcelUtils.isInHiddenRowOrColumn(cell)) { // hidden
                                                                               // cell
                                                                               // which
                                                                               // is
                                                                               // defined
                                                                               // to
                                                                               // be
                                                                               // skipped;
            return true;
        }

        return false;
    }

    /**
     * Checks whether hidden cell value format is defined to be skipped
     * 
     * @param cell
     * @return
     */
    private boolean hasHideValueFormat(Cell cell) {
        boolean result = false;
        // Starts empty so a null style counts as having no custom format.
        String formatValue = StringUtils.EMPTY;
        Style cellFormatStyle = cell.getStyle();
        if (cellFormatStyle != null) {
            formatValue = cellFormatStyle.getCustom();
        }
        // The cell's custom number format must equal one of the listed formats exactly; a blank
        // format never matches.
        if (StringUtils.isNotBlank(formatValue) && ArrayUtils.contains(ExcelUtils.HIDE_CELL_VALUE_FORMATS, formatValue)) {
            result = true;
        }
        return result;
    }

    private Cell getLengthtRestrictionCell(final Cells cells, final int sourceRowIndex, final int lengthRestrictionColumnIndex) {

        // -1 means no length-restriction column is configured.
        if (lengthRestrictionColumnIndex != -1) {
            return cells.get(sourceRowIndex, lengthRestrictionColumnIndex);
        }
        return null;
    }

    private Cell defineTargetCell(final Cells cells, final int sourceRowIndex, final int sourceColumnIndex, final int targetRowIndex, final int targetColumnIndex) {
        Cell targetCell = null;

        // With no target row and no target column, there is no target cell.
        if (targetRowIndex == -1 && targetColumnIndex == -1) {
            return null;
        }

        // With only a target column, source cell (2,1) and target column 5 give the cell (2,5).
        // With only a target row 7, the source column is kept, giving (7,1).
        if (targetRowIndex != -1 && targetColumnIndex != -1) { // both target
                                                               // row and column
                                                               // are defined;
            targetCell = cells.get(targetRowIndex, targetColumnIndex);
        } else if (targetRowIndex != -1) { // only target row defined;
            targetCell = cells.get(targetRowIndex, sourceColumnIndex);
        } else { // only target column defined;
            targetCell = cells.get(sourceRowIndex, targetColumnIndex);
        }

        return targetCell;
    }

    private List<Cell> defineTargetCells(final Cells cells, final int sourceRowIndex, final int sourceColumnIndex, final int targetRowIndex, final List<TargetColumn> targetColumns) {
        List<Cell> targetCells = new ArrayList<Cell>();

        // With no target row and no target columns, the list is empty. The list is never null,
        // even when targetColumns is null.
        if (targetRowIndex == -1 && (targetColumns == null || targetColumns.isEmpty())) {
            return targetCells;
        }

        // With source (3,1), target row -1 and target columns 4 and 6, the last branch gives cells
        // (3,4) and (3,6). With target row 9 and the same columns, this branch gives (9,4) and
        // (9,6).
        if (targetRowIndex != -1 && (targetColumns != null && !targetColumns.isEmpty())) { // both target
                                                               // row and column
                                                               // are defined;
            targetColumns.forEach(targetColumn -> {
                targetCells.add(cells.get(targetRowIndex, targetColumn.getTargetIndex()));
            });
        } else if (targetRowIndex != -1) { // only target row defined;
            targetCells.add(cells.get(targetRowIndex, sourceColumnIndex));
        } else { // only target column defined;
            targetColumns.forEach(targetColumn -> {
                targetCells.add(cells.get(sourceRowIndex, targetColumn.getTargetIndex()));
            });
        }

        return targetCells;
    }

    private CellHolder createCellHolder(final Cells cells, final Cell sourceCell, final Cell targetCell, //
            final Cell lengthRestrictionCell, final int sourceRowIndex, final List<CustomAttribute> customAttributeColumns, //
            final int sourceColumnIndex, final CustomAttribute customAttributeRow) {

        CellHolder cellHolder = new CellHolder();
        cellHolder.setSourceCell(sourceCell);
        cellHolder.setTargetCell(targetCell);
        cellHolder.setLengthRestrictionCell(lengthRestrictionCell);

        // customAttributeColumns must be non-null, since callers pass an empty list to mean none.
        // Each column attribute reads the cell in the source row at its column index; for example
        // attribute column 7 and source row 3 give cell (3,7).
        if (!customAttributeColumns.isEmpty()) {

            for (CustomAttribute customAttributeColumn : customAttributeColumns) {
                String attributeName = customAttributeColumn.getAttributeName();
                Integer attributeColumnIndex = customAttributeColumn.getAttributeIndex();
                cellHolder.getCustomAttributes().put(attributeName, //
                        cells.get(sourceRowIndex, attributeColumnIndex));
            }
        }

        // The row attribute reads the cell in the source column at its row index. It is put after
        // the column attributes, so it replaces a column attribute of the same name.
        if (customAttributeRow != null) {
            String attributeName = customAttributeRow.getAttributeName();
            Integer attributeRowIndex = customAttributeRow.getAttributeIndex();
            cellHolder.getCustomAttributes().put(attributeName, //
                    cells.get(attributeRowIndex, sourceColumnIndex));
        }

        return cellHolder;
    }

    private CellHolder createCellHolder(final Cells cells, final Cell sourceCell, final List<Cell> targetCells, //
            final Cell lengthRestrictionCell, final int sourceRowIndex, final List<CustomAttribute> customAttributeColumns, //
            final int sourceColumnIndex, final CustomAttribute customAttributeRow) {

        CellHolder cellHolder = new CellHolder();
        cellHolder.setSourceCell(sourceCell);
        cellHolder.setTargetCells(targetCells);
        cellHolder.setLengthRestrictionCell(lengthRestrictionCell);

        // Same rules as the single-target variant. Column attributes come from the source row, and
        // a same-named row attribute, added last, wins.
        if (!customAttributeColumns.isEmpty()) {

            for (CustomAttribute customAttributeColumn : customAttributeColumns) {
                String attributeName = customAttributeColumn.getAttributeName();
                Integer attributeColumnIndex = customAttributeColumn.getAttributeIndex();
                cellHolder.getCustomAttributes().put(attributeName, //
                        cells.get(sourceRowIndex, attributeColumnIndex));
            }
        }

        if (customAttributeRow != null) {
            String attributeName = customAttributeRow.getAttributeName();
            Integer attributeRowIndex = customAttributeRow.getAttributeIndex();
            cellHolder.getCustomAttributes().put(attributeName, //
                    cells.get(attributeRowIndex, sourceColumnIndex));
        }

        return cellHolder;
    }

    /**
     * Defines all row indexes which should be iterated and target indexes;
     * 
     * @param maxDataRow
     * @param rowConfigs
     * @param fromRow
     * @return
     */
    private List<UniqueRow> createUniqueRows(final int maxDataRow, //
            final List<RowConfig> rowConfigs, final int fromRow) {

        List<UniqueRow> uniqueRows = new ArrayList<UniqueRow>();

        // Without row configs, every row from fromRow to maxDataRow inclusive is planned with no
        // target. For fromRow 2 and maxDataRow 4 that is rows 2, 3 and 4.
        if (rowConfigs.isEmpty()) { // default rows configurations;
            for (int index = fromRow; index <= maxDataRow; index++) {
                UniqueRow uniqueRow = new UniqueRow(index, -1);
                uniqueRows.add(uniqueRow);
            }
        } else {

            // With row configs, rows follow config order and maxDataRow is not consulted. Rows
            // below fromRow are dropped, rows past the data are kept, and duplicates produce
            // repeated visits.
            for (RowConfig rowConfig : rowConfigs) {

                int sourceRow = rowConfig.getSourceRow();
                if (sourceRow < fromRow) { // this row should be skipped;
                    continue;
                }

                int targetRow;
                if (rowConfig.hasTarget()) { // overriding by the row config
                                             // (target)
                    targetRow = rowConfig.getTargetRow();
                } else { // empty target row;
                    targetRow = -1;
                }

                UniqueRow uniqueRow = new UniqueRow(sourceRow, targetRow);
                uniqueRows.add(uniqueRow);
            }
        }
        return uniqueRows;
    }

    /**
     * Defines all column indexes which should be iterated, targets and
     * attributes;
     * 
     * @param maxDataColumn
     * @param columnConfigs
     * @param fromColumn
     * @return
     */
    private List<UniqueColumn> createUniqueColumns(final int maxDataColumn, //
            final List<ColumnConfig> columnConfigs, final int fromColumn) {

        List<UniqueColumn> uniqueColumns = new ArrayList<UniqueColumn>();

        if (columnConfigs.isEmpty()) { // default columns configurations;

            // Multilingual mode requires explicit column configs, since the default plan has no
            // target columns to fill.
            if (isMultilingual()) {
                throw new RuntimeException(Messages.getString("ExcelDocumentIterator.11")); //$NON-NLS-1$
            }

            // Default columns run from fromColumn to maxDataColumn inclusive, with no target, no
            // length restriction and an empty attribute list.
            for (int index = fromColumn; index <= maxDataColumn; index++) {
                UniqueColumn uniqueColumn = new UniqueColumn(index, -1, -1, ExcelConstants.EMPTY_CUSTOM_ATTR_LIST);
                uniqueColumns.add(uniqueColumn);
            }
        } else {

            for (ColumnConfig columnConfig : columnConfigs) {

                int sourceColumnIndex = columnConfig.getSourceColumn();

                // Configured columns keep config order. Only those left of fromColumn are dropped,
                // and columns beyond the data are kept.
                if (sourceColumnIndex < fromColumn) {
                    continue;
                }

                int lengthRestrictionColumn = columnConfig.getLengthRestrictionColumn();
                // Each column gets its own copy of the attribute list, built from the config's
                // list.
                List<CustomAttribute> customAttributeColumns = new ArrayList<CustomAttribute>(columnConfig.getCustomAttributeColumns());
                UniqueColumn uniqueColumn;

                if (!isMultilingual()) { // not multilingual document config
                    int targetColumnIndex = getTargetColumnIndex(columnConfig);
                    uniqueColumn = new UniqueColumn(sourceColumnIndex, targetColumnIndex, //
                            lengthRestrictionColumn, customAttributeColumns);
                } else { // multilingual document config
                    // Null when the config has no targets, which defineTargetCells treats the same
                    // as an empty list.
                    List<TargetColumn> targetColumns = getTargetColumns(columnConfig);
                    uniqueColumn = new UniqueColumn(sourceColumnIndex, targetColumns, //
                            lengthRestrictionColumn, customAttributeColumns);
                }

                uniqueColumns.add(uniqueColumn);
            }
        }
        return uniqueColumns;
    }

    private int getTargetColumnIndex(ColumnConfig columnConfig) {

        if (columnConfig.hasTarget()) { // overriding by the column
                                        // config (target);
            return columnConfig.getTargetColumn();
        }
        return -1;
    }

    private List<TargetColumn> getTargetColumns(final ColumnConfig columnConfig) {

        // The copy keeps the iterator's list apart from the list object the config holds.
        if (columnConfig.hasTargets()) { // overriding by the column
                                         // config (multilingual targets);
            return new ArrayList<TargetColumn>(columnConfig.getTargetColumns());
        }
        return null;
    }

    private void incrementNewRowsOrColumnsCounter(final int incremenalValue) {
        _newRowOrColumnCounter += incremenalValue;
    }

    private boolean isVersionUnderTenFileAligning() {
        String filtersVersion = getFiltersVersion();
        // A null version, as in writer mode, gives false. A non-numeric version makes
        // Integer.parseInt throw NumberFormatException.
        return ((filtersVersion != null) && (Integer.parseInt(filtersVersion) < 10));
    }

    private boolean shouldHandleFormula(final ExcelFormulaHandler excelFormulaHandler, final Cell sourceCell, final String cellText) {
        // A formula is handled unless its cell lies in an already processed array formula; that
        // test applies only from aligning version twelve on. When aligning below twelve, formulas
        // with a quoted part are also left out.
        return !cellIsInProcessedArray(excelFormulaHandler, sourceCell) //
                && (!FiltersVersion.isVersionUnderTwelveFileAligning() || !excelFormulaHandler.cellHaveFormulaPartWithQuote(cellText));
    }

    private boolean cellIsInProcessedArray(final ExcelFormulaHandler excelFormulaHandler, final Cell sourceCell) {
        // A null filters version means the iterator was built in writer mode.
        boolean isInWriter = getFiltersVersion() == null;

        return excelFormulaHandler.cellIsInAlreadyProcessedArray(sourceCell, isInWriter) //
                && !FiltersVersion.isVersionUnderTwelveFileAligning();
    }

    private boolean isCellBool(final Cell sourceCell) {
        // Only non-formula cells of type code 16 are caught here, and not when aligning below
        // version fourteen. Formula cells of that type are never caught here.
        if (sourceCell.getType() == 16 && !sourceCell.isFormula() && !FiltersVersion.isVersionUnderFourteenFileAligning()) {
            return true;
        }
        return false;
    }

    private boolean isTextTranslatable(final Cell sourceCell, final String text, final ExcelObject excelObject) {

        // The number test applies only when number extraction is off. With it on, numeric cells go
        // straight to the general checks.
        if (!(getDocumentConfig().numberExtraction())) {
            if (cellHasNumberValue(sourceCell, text)) {
                return false;
            }
        }

        return isTranslatable(sourceCell, text, excelObject);
    }

    private boolean cellHasNumberValue(final Cell cell, final String text) {

        int cellValueType = cell.getType();
        Pattern numberRegexp = getNumberRegexp();

        // A numeric-type cell counts as a number whatever its text. Text cells count only when
        // text-cell number extraction is on and a pattern is set, and matches() must cover the
        // whole text: with pattern \d+, "123" counts but "123 kg" does not.
        if (cellValueType == 2) { // the cell is of numeric type in Excel
            return true;
        }

        if (getDocumentConfig().numberExtractionOnTextCells() && numberRegexp != null) {
            return numberRegexp.matcher(text).matches();
        }
        return false;
    }

    private boolean isTranslatable(Cell cell, String text, ExcelObject excelObject) {

        // All three must hold: translatable text by characters and style font, trimmed text that
        // is not blank or only punctuation, and text not fully covered by the config regex or made
        // only of special or invalid characters.
        return ExcelUtils.hasTranslatableText(cell.getCharacters(), cell.getStyle().getFont()) //
                && !getExtractionSupport().isBlankOrPunctuationMark(text.trim()) //
                && !isRegexMatchesOrSpecialCharsOrInvalidCharsOnly(text, excelObject);
    }

    /**
     * Rebuilds font settings for cell paragraph;
     * 
     * @param paragraphStartIndex
     * @param paragraphEndIndex
     * @param characters
     * @param cellParagraph
     */
    private void rebuildParagraphCharacters(final int paragraphStartIndex, final int paragraphEndIndex, //
            final FontSetting[] characters, final ExcelObject cellParagraph) {

        // With no rich-text runs, the paragraph characters are left unset.
        if (characters != null) {
            FontSettings fontSettings = new FontSettings();

            for (int i = 0; i < characters.length; i++) {
                FontSettingHolder fontSettingHolder = null;
                FontSetting fontSetting = characters[i];
                int fontSettingStartIndex = fontSetting.getStartIndex();
                int fontSettingEndIndex = fontSettingStartIndex + fontSetting.getLength();

                // A run starting inside the paragraph is shifted to paragraph-relative indexes.
                // For a paragraph spanning [4,6) and a run starting at 5 with length 3 (end 8),
                // the start becomes 1 and the length becomes the paragraph length minus 1. A run
                // ending inside the paragraph keeps its starting length unset.
                if ((fontSettingStartIndex >= paragraphStartIndex) && (fontSettingStartIndex < paragraphEndIndex)) {

                    fontSettingHolder = new FontSettingHolder();
                    fontSettingHolder.setStartIndex(fontSettingStartIndex - paragraphStartIndex);

                    if (fontSettingEndIndex > paragraphEndIndex) {
                        fontSettingHolder.setLength(cellParagraph.getParagraphLength() - fontSettingHolder.getStartIndex());
                    }
                } else if ((fontSettingEndIndex > paragraphStartIndex) && (fontSettingEndIndex <= paragraphEndIndex)) {

                    fontSettingHolder = new FontSettingHolder();
                    fontSettingHolder.setLength(fontSettingEndIndex - paragraphStartIndex);

                    if (fontSettingStartIndex < paragraphStartIndex) {
                        fontSettingHolder.setStartIndex(0);
                    }
                } else if ((fontSettingStartIndex < paragraphStartIndex) && (fontSettingEndIndex > paragraphEndIndex)) {

                    fontSettingHolder = new FontSettingHolder();
                    fontSettingHolder.setStartIndex(0);
                    fontSettingHolder.setLength(paragraphEndIndex - paragraphStartIndex);
                }

                if (fontSettingHolder != null) {
                    fontSettingHolder.setFontSetting(fontSetting);
                    fontSettings.addFontSetting(fontSettingHolder);
                }
            }
            cellParagraph.setParagraphCharacters(fontSettings);
        }
    }

    private boolean isTitleVisible(final Title title) {
        return title.isVisible();
    }

    private boolean isTextTranslatable(final String text, final FontSetting[] characters, final Font font) {
        // Null text is never translatable. When characters is null, the font test is skipped and
        // only the extractable and special-character checks decide.
        return (text != null //
                && getExtractionSupport().isExtractable(text.trim()) //
                && !isSpecialCharsOrInvalidCharsOnly(text)) //
                && //
                (characters == null || ExcelUtils.hasTranslatableText(characters, font));
    }

    protected boolean isRegexMatchesOrSpecialCharsOrInvalidCharsOnly(final String text, final ExcelObject excelObject) {
        Pattern pattern = getDocumentConfig().getRegex();
        String cleanText = text;

        // Every match of the config regex is removed. If nothing but whitespace is left, the text
        // counts as fully covered: with pattern \[\d+\], "[12]" is covered, while "[12] Hello"
        // leaves " Hello" for the special-character check.
        if (pattern != null) {
            Matcher matcher = pattern.matcher(cleanText);

            if (matcher.find()) {
                cleanText = matcher.replaceAll(StringUtils.EMPTY);

                if (StringUtils.isBlank(cleanText)) { // regex matched entire
                                                      // text
                    if (excelObject.getObjectType() == ExcelObjectType.CELL) { // Excel
                                                                               // object
                                                                               // is
                                                                               // cell;
                        excelObject.setParagraphText(text);
                    }
                    return true;
                }
            }
        }
        return isSpecialCharsOrInvalidCharsOnly(cleanText, text, excelObject);
    }

    protected boolean isSpecialCharsOrInvalidCharsOnly(String text) {

        // Special characters are removed first, and only a fully empty result counts, so leftover
        // whitespace is still content here. The invalid-character check then runs on what remains.
        Matcher matcher = Constants.SPECIAL_CHARS_REGEX.matcher(text);

        if (matcher.find()) {
            text = matcher.replaceAll(StringUtils.EMPTY);

            if (StringUtils.isEmpty(text)) { // special characters matched entire
                                             // text
                return true;
            }
        }

        if (StringUtils.isEmpty(XliffUtils.cleanInvalidCharacters(text))) { // it
                                                                            // contains
                                                                            // just
                                                                            // invalid
                                                                            // characters
            return true;
        }
        return false;
    }

    /**
     * Same checks as the single-argument variant. On a true result a CELL object is given the full
     * original text, so it carries that text even though it is untranslatable.
     */
    protected boolean isSpecialCharsOrInvalidCharsOnly(String text, final String originalTest, final ExcelObject excelObject) {

        Matcher matcher = Constants.SPECIAL_CHARS_REGEX.matcher(text);

        if (matcher.find()) {
            text = matcher.replaceAll(StringUtils.EMPTY);

            if (StringUtils.isEmpty(text)) { // special characters matched entire
                                             // text

                if (excelObject.getObjectType() == ExcelObjectType.CELL) { // Excel
                                                                           // object
                                                                           // is
                                                                           // cell;
                    excelObject.setParagraphText(originalTest);
                }
                return true;
            }
        }

        if (StringUtils.isEmpty(XliffUtils.cleanInvalidCharacters(text))) { // it
                                                                            // contains
                                                                            // just
                                                                            // invalid
                                                                            // characters
            if (excelObject.getObjectType() == ExcelObjectType.CELL) { // Excel
                                                                       // object
                                                                       // is
                                                                       // cell;
                excelObject.setParagraphText(originalTest);
            }
            return true;
        }
        return false;
    }

    private Configuration getOfficeConfiguration() {
        return _officeConfiguration;
    }

    protected ExcelDocumentConfig getDocumentConfig() {
        return _documentConfig;
    }

    private ExcelWriterCallback getWriterCallback() {
        return _writerCallback;
    }

    protected ExcelAlignerCallback getAlignerCallback() {
        return _alignerCallback;
    }

    protected ExtractionSupport getExtractionSupport() {
        return _extractionSupport;
    }

    private ValidationIterator getValidationIterator() {
        return _validationIterator;
    }

    private String getFiltersVersion() {
        return _filtersVersion;
    }

    private Locale getSourceLocale() {
        return _sourceLocale;
    }

    private boolean isMultilingual() {
        return _multilingual;
    }

    private Pattern getNumberRegexp() {
        return _numberRegexp;
    }

    private boolean isNewCell() {
        return _isNewCell;
    }

    private int getLastRowOrColumnIndex() {
        return _lastRowOrColumnIndex;
    }

    private int getNewRowOrColumnCounter() {
        return _newRowOrColumnCounter;
    }

    private ExcelFormulaHandler getExcelFormulaHandler() {
        return _excelFormulaHandler;
    }

    private WorksheetNames getWorksheetNames() {
        return _worksheetNames;
    }

    private void setSourceLocale(Locale sourceLocale) {
        _sourceLocale = sourceLocale;
    }

    private void setMultilingual(final boolean isMultilingual) {
        _multilingual = isMultilingual;
    }

    private void setNumberRegexp(final Pattern numberRegexp) {
        _numberRegexp = numberRegexp;
    }

    private void setIsNewCell(final boolean isNewCell) {
        _isNewCell = isNewCell;
    }

    private void setLastRowOrColumnIndex(final int lastRowIndex) {
        _lastRowOrColumnIndex = lastRowIndex;
    }
}
