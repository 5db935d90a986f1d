/*
 * Holds the document-wide extraction switches for spreadsheets, a per-worksheet config map, a
 * number-detection pattern and a combined user regex. Each addRegex call appends an alternative to
 * a buffer, and getRegex compiles whatever the buffer holds at that moment. A Pattern obtained
 * earlier does not see alternatives added later. An empty worksheet map means every sheet is
 * processed in full, as fullTranslation reports.
 */
package org.brarimex.filters3.msoffice.excel.config;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.brarimex.filters3.msoffice.excel.SoftReturnStrategyType;

public class ExcelDocumentConfig {

    private static final char CLOSE_PARENTHESES = ')';
    private static final char OPEN_PARENTHESES = '(';
    private static final char OR_PATTERN = '|';

    /**
     * Defaults: number extraction, column-order extraction, sheet names, data-validation comments,
     * drop-down lists, charts and shapes start on; hidden sheets, hidden cells, headers and
     * footers, formulas and cell comments start off.
     */
    private boolean _generateMultilingualTarget = false;
    private SoftReturnStrategyType _softReturnStrategyType = SoftReturnStrategyType.BREAK;
    /**
     * Tells addRegex whether a "|" separator is needed before the next alternative.
     */
    private boolean _firstRegexWritten = false;
    private StringBuffer _regexBuffer = new StringBuffer();
    /**
     * Null until initializeNumberRegexp or setNumberRegexp is called.
     */
    private String _numberRegexp;
    private boolean _numberExtraction = true;
    private boolean _numberExtractionOnTextCells = true;
    private boolean _extractCellOrderByColumn = true;
    private boolean _translateSheetNames = true;
    private boolean _translateHiddenSheets = false;
    private boolean _extractHeaderAndFooter = false;
    private boolean _translateHiddenCells = false;
    private boolean _translateFormulaCells = false;
    private boolean _translateCellComments = false;
    private boolean _translateDataValidationComments = true;
    private boolean _translateDropDownLists = true;
    private boolean _extractChartsContent = true;
    private boolean _extractShapesContent = true;
    /**
     * Keyed by worksheet name and insertion-ordered, so sheet configs are iterated in the order
     * they were added.
     */
    private Map<String, WorksheetConfig> _worksheetConfigMap = new LinkedHashMap<>();
    private boolean _worksheetConfigByName = true;

    public void initializeNumberRegexp() {
        // The literal holds a backslash before the comma, which replace turns into a bare comma.
        // The pattern accepts optional whitespace, an optional leading -, + or ., then digit runs
        // joined by separator runs, then optional whitespace. " -1,234.5 " and "3/4" match, while
        // "12a" does not. The possessive quantifiers never backtrack.
        setNumberRegexp("^\\s*+[-+.]?+\\d++([-.\\,()/+* ]++\\d++)*+\\s*+$".replace("\\,", ","));
    }

    /**
     * Wraps each fragment in parentheses and joins it to earlier ones with "|", so adding "a" and
     * then "b" yields "(a)|(b)". Fragments are not checked here, so bad syntax surfaces only when
     * getRegex compiles.
     */
    public void addRegex(String regex) {
        StringBuffer regexBuffer = getRegexBuffer();

        if (isFirstRegexWritten()) {
            regexBuffer.append(OR_PATTERN);
        } else {
            setFirstRegexWritten(true);
        }

        regexBuffer.append(OPEN_PARENTHESES);
        regexBuffer.append(regex);
        regexBuffer.append(CLOSE_PARENTHESES);
    }

    public boolean fullTranslation() {
        // True exactly when no worksheet config has been added.
        return getWorksheetConfigMap().isEmpty();
    }

    /**
     * put replaces any earlier config with the same name. Configs built by index carry a null
     * name, which LinkedHashMap accepts as a key, so they all share one entry.
     */
    public void addWorksheetConfig(WorksheetConfig worksheetConfig) {
        String worksheetName = worksheetConfig.getWorksheetName();
        getWorksheetConfigMap().put(worksheetName, worksheetConfig);
    }

    public boolean isGenerateMultilingualTarget() {
        return _generateMultilingualTarget;
    }

    public SoftReturnStrategyType getSoftReturnStrategyType() {
        return _softReturnStrategyType;
    }

    private boolean isFirstRegexWritten() {
        return _firstRegexWritten;
    }

    /**
     * Compiles anew on every call and returns null when nothing was added, so callers must check
     * for null. A malformed fragment makes Pattern.compile throw PatternSyntaxException.
     */
    public Pattern getRegex() {
        String regex = getRegexBuffer().toString();
        return regex.length() == 0 ? null : Pattern.compile(regex);
    }

    private StringBuffer getRegexBuffer() {
        return _regexBuffer;
    }

    public String getNumberRegexp() {
        return _numberRegexp;
    }

    public boolean numberExtraction() {
        return _numberExtraction;
    }

    public boolean numberExtractionOnTextCells() {
        return _numberExtractionOnTextCells;
    }

    public boolean extractCellOrderByColumn() {
        return _extractCellOrderByColumn;
    }

    public boolean translateSheetNames() {
        return _translateSheetNames;
    }

    public boolean translateHiddenSheets() {
        return _translateHiddenSheets;
    }

    public boolean extractHeaderAndFooter() {
        return _extractHeaderAndFooter;
    }

    public boolean translateHiddenCells() {
        return _translateHiddenCells;
    }

    public boolean translateFormulaCells() {
        return _translateFormulaCells;
    }

    public boolean translateCellComments() {
        return _translateCellComments;
    }

    public boolean translateDataValidationComments() {
        return _translateDataValidationComments;
    }

    public boolean translateDropDownLists() {
        return _translateDropDownLists;
    }

    public boolean extractChartsContent() {
        return _extractChartsContent;
    }

    public boolean extractShapesContent() {
        return _extractShapesContent;
    }

    public Map<String, WorksheetConfig> getWorksheetConfigMap() {
        return _worksheetConfigMap;
    }

    public boolean isWorksheetConfigByName() {
        return _worksheetConfigByName;
    }

    public void setGenerateMultilingualTarget(boolean generateMultilingualTarget) {
        _generateMultilingualTarget = generateMultilingualTarget;
    }

    public void setSoftReturnStrategyType(SoftReturnStrategyType type) {
        _softReturnStrategyType = type;
    }

    private void setFirstRegexWritten(boolean firstRegexWritten) {
        _firstRegexWritten = firstRegexWritten;
    }

    public void setNumberRegexp(String numberRegexp) {
        _numberRegexp = numberRegexp;
    }

    public void setNumberExtraction(boolean numberExtraction) {
        _numberExtraction = numberExtraction;
    }

    public void setNumberExtractionOnTextCells(boolean numberExtractionOnTextCells) {
        _numberExtractionOnTextCells = numberExtractionOnTextCells;
    }

    public void setExtractCellOrderByColumn(boolean extractCellOrderByColumn) {
        _extractCellOrderByColumn = extractCellOrderByColumn;
    }

    public void setTranslateSheetNames(boolean translateSheetNames) {
        _translateSheetNames = translateSheetNames;
    }

    public void setTranslateHiddenSheets(boolean translateHiddenSheets) {
        _translateHiddenSheets = translateHiddenSheets;
    }

    public void setExtractHeaderAndFooter(boolean extractHeaderAndFooter) {
        _extractHeaderAndFooter = extractHeaderAndFooter;
    }

    public void setTranslateHiddenCells(boolean translateHiddenCells) {
        _translateHiddenCells = translateHiddenCells;
    }

    public void setTranslateFormulaCells(boolean translateFormulaCells) {
        _translateFormulaCells = translateFormulaCells;
    }

    public void setTranslateCellComments(boolean translateCellComments) {
        _translateCellComments = translateCellComments;
    }

    public void setTranslateDataValidationComments(boolean translateDataValitadionComments) {
        _translateDataValidationComments = translateDataValitadionComments;
    }

    public void setTranslateDropDownLists(boolean translateDropDownLists) {
        _translateDropDownLists = translateDropDownLists;
    }

    public void setExtractChartsContent(boolean extractChartContent) {
        _extractChartsContent = extractChartContent;
    }

    public void setExtractShapesContent(boolean extractShapesContent) {
        _extractShapesContent = extractShapesContent;
    }

    /**
     * Only stored here; addWorksheetConfig keys the map by name regardless of this flag.
     */
    public void setWorksheetConfigByName(boolean worksheetConfigByName) {
        _worksheetConfigByName = worksheetConfigByName;
    }

}
