/*
 * Holds the settings for extracting an Excel workbook: boolean switches with getters and setters,
 * a soft-return strategy, an optional number pattern, user regexes and per-worksheet configs.
 * Callers fill it through addRegex and addWorksheetConfig and then read it back. getRegex joins
 * every added regex into one alternation, and fullTranslation reports whether any worksheet config
 * was added. No method clears the regexes or the worksheet map, so an instance only grows.
 */
package org.brarimex.filters3.msoffice.excel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class ExcelDocumentConfig {

    private static final char CLOSE_PARENTHESES = ')';

    private static final char OPEN_PARENTHESES = '(';

    private static final char OR_PATTERN = '|';

    /**
     * Accumulates the alternation built by addRegex and is never reset, so every regex added over
     * the object's life stays in it.
     */
    private StringBuffer _regexBuffer;

    /**
     * Keyed by worksheet name; the LinkedHashMap keeps the order in which names were first added.
     */
    private Map<String, WorksheetConfig> _worksheetConfigMap;

    /**
     * Stays false until the first addRegex call, then tells each later call to put a '|' before
     * its group.
     */
    private boolean _firstRegexWritten;

    private boolean _skipHiddenRowsAndColumns;

    private boolean _skipFormulaCells;

    private boolean _numberExtractionOnTextCells;

    private boolean _translateSheetNames;

    private boolean _translateDataValidationComments;

    private boolean _translateHiddenSheets;

    private boolean _worksheetConfigByName;

    private boolean _numberExtraction;

    /**
     * The constructor leaves this null; it is set only by setNumberRegexp or
     * initializeNumberRegexp.
     */
    private String _numberRegexp;

    private boolean _translateCellComments;

    private boolean _translateDropDownLists;

    private boolean _extractCellOrderByColumn;

    private boolean _extractChartsContent;

    private boolean _extractShapesContent;

    private SoftReturnStrategyType _softReturnStrategyType;

    /**
     * By default most switches are on, but hidden sheets and cell comments are off and soft
     * returns use BREAK; there is no regex, number pattern or worksheet config yet.
     */
    public ExcelDocumentConfig() {
        _worksheetConfigMap = new LinkedHashMap<String, WorksheetConfig>();
        _regexBuffer = new StringBuffer();
        _firstRegexWritten = false;
        _translateSheetNames = true;
        _skipFormulaCells = true;
        _skipHiddenRowsAndColumns = true;
        _numberExtractionOnTextCells = true;
        _translateDataValidationComments = true;
        _translateHiddenSheets = false;
        _worksheetConfigByName = true;
        _numberExtraction = true;
        _translateCellComments = false;
        _translateDropDownLists = true;
        _extractCellOrderByColumn = true;
        _softReturnStrategyType = SoftReturnStrategyType.BREAK;
        _extractShapesContent = true;
        _extractChartsContent = true;
    }

    /**
     * Wraps each regex in its own group and joins the groups with '|': adding "a" then "b\d"
     * leaves "(a)|(b\d)". The text is not checked here, so a bad pattern only fails later, when
     * getRegex compiles it.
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

    /**
     * A second config with the same worksheet name replaces the first and keeps that name's
     * original position in the map.
     */
    public void addWorksheetConfig(WorksheetConfig worksheetConfig) {
        String worksheetName = worksheetConfig.getWorksheetName();
        getWorksheetConfigMap().put(worksheetName, worksheetConfig);
    }

    public boolean extractCellOrderByColumn() {
        return _extractCellOrderByColumn;
    }

    /**
     * True only while no worksheet config has been added.
     */
    public boolean fullTranslation() {
        Map<String, WorksheetConfig> worksheetConfigMap = getWorksheetConfigMap();
        return worksheetConfigMap.isEmpty();
    }

    public String getNumberRegexp() {
        return _numberRegexp;
    }

    /**
     * Compiles the joined buffer on every call, so each call returns a new Pattern. Returns null
     * when addRegex was never called, and a PatternSyntaxException from any added regex surfaces
     * here.
     */
    public Pattern getRegex() {
        StringBuffer regexBuffer = getRegexBuffer();
        String regex = regexBuffer.toString();
        int length = regex.length();
        return length == 0 ? null : Pattern.compile(regex);
    }

    public SoftReturnStrategyType getSoftReturnStrategyType() {
        return _softReturnStrategyType;
    }

    public Map<String, WorksheetConfig> getWorksheetConfigMap() {
        return _worksheetConfigMap;
    }

    /**
     * The replace turns the literal backslash-comma into a plain comma inside the character class.
     * With possessive quantifiers, the pattern accepts surrounding whitespace, an optional sign or
     * dot, then digits, then any number of separator runs each followed by digits. So "-3",
     * "1,000", " 12.5 " and "1 + 2" match, while "abc" and "12a" do not.
     */
    public void initializeNumberRegexp() {
        setNumberRegexp("^\\s*+[-+.]?+\\d++([-.\\,()/+* ]++\\d++)*+\\s*+$".replace("\\,", ","));
    }

    public boolean isExtractChartsContent() {
        return _extractChartsContent;
    }

    public boolean isExtractShapesContent() {
        return _extractShapesContent;
    }

    public boolean isTranslateCellComments() {
        return _translateCellComments;
    }

    public boolean isTranslateDropDownLists() {
        return _translateDropDownLists;
    }

    public boolean isWorksheetConfigByName() {
        return _worksheetConfigByName;
    }

    public boolean numberExtraction() {
        return _numberExtraction;
    }

    public boolean numberExtractionOnTextCells() {
        return _numberExtractionOnTextCells;
    }

    public void setExtractCellOrderByColumn(boolean extractCellOrderByColumn) {
        _extractCellOrderByColumn = extractCellOrderByColumn;
    }

    public void setExtractChartsContent(boolean extractChartContent) {
        _extractChartsContent = extractChartContent;
    }

    public void setExtractShapesContent(boolean extractShapesContent) {
        _extractShapesContent = extractShapesContent;
    }

    public void setNumberExtraction(boolean numberExtraction) {
        _numberExtraction = numberExtraction;
    }

    public void setNumberExtractionOnTextCells(boolean numberExtractionOnTextCells) {
        _numberExtractionOnTextCells = numberExtractionOnTextCells;
    }

    public void setNumberRegexp(String numberRegexp) {
        _numberRegexp = numberRegexp;
    }

    public void setSkipFormulaCells(boolean skipFormulaCells) {
        _skipFormulaCells = skipFormulaCells;
    }

    public void setSkipHiddenRowsAndColumns(boolean skipHiddenRowsAndColumns) {
        _skipHiddenRowsAndColumns = skipHiddenRowsAndColumns;
    }

    public void setSoftReturnStrategyType(SoftReturnStrategyType type) {
        _softReturnStrategyType = type;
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

    public void setTranslateHiddenSheets(boolean translateHiddenSheets) {
        _translateHiddenSheets = translateHiddenSheets;
    }

    public void setTranslateSheetNames(boolean translateSheetNames) {
        _translateSheetNames = translateSheetNames;
    }

    public void setWorksheetConfigByName(boolean worksheetConfigByName) {
        _worksheetConfigByName = worksheetConfigByName;
    }

    public boolean skipFormulaCells() {
        return _skipFormulaCells;
    }

    public boolean skipHiddenRowsAndColumns() {
        return _skipHiddenRowsAndColumns;
    }

    public boolean translateDataValidationComments() {
        return _translateDataValidationComments;
    }

    public boolean translateHiddenSheets() {
        return _translateHiddenSheets;
    }

    public boolean translateSheetNames() {
        return _translateSheetNames;
    }

    private StringBuffer getRegexBuffer() {
        return _regexBuffer;
    }

    private boolean isFirstRegexWritten() {
        return _firstRegexWritten;
    }

    private void setFirstRegexWritten(boolean firstRegexWritten) {
        _firstRegexWritten = firstRegexWritten;
    }

}
