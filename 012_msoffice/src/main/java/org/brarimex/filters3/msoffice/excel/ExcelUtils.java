package org.brarimex.filters3.msoffice.excel;

import com.aspose.cells.Cell;
import com.aspose.cells.Cells;
import com.aspose.cells.Color;
import com.aspose.cells.Column;
import com.aspose.cells.DateTime;
import com.aspose.cells.Font;
import com.aspose.cells.FontSetting;
import com.aspose.cells.Row;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.aspose.cells.WorksheetCollection;

import java.io.File;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.msoffice.common.StyleFontInfo;
import org.brarimex.filters3.msoffice.common.SymbolHelper;
import org.brarimex.filters3.msoffice.common.XliffColor;
import org.brarimex.filters3.msoffice.common.XliffUtils;
import org.brarimex.filters3.msoffice.excel.config.ExcelDocumentConfig;
import org.brarimex.filters3.msoffice.excel.config.WorksheetConfig;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.FontFormatInfo;

public class ExcelUtils {

    private static final Log _logger = LogFactory.getLog(ExcelUtils.class);

    private static final int NO_DATA = -1;

    protected static final String[] HIDE_CELL_VALUE_FORMATS = { ";;;", ";;;;" };

    private static final String INTEGER_END = ".0";

    protected static final double PERCENT_FACTOR = 100.0;

    private static final int MAXIMUM_PREVIEW_ROW_INDEX = 49;

    /**
     * Makes sure that a path name has a separator on the end.
     */
    public static String appendSeparatorOnPath(String path) {
        return path.endsWith(File.separator) ? path : path + File.separator;
    }

    /**
     * Calculates the number of columns which should be translated in the sheets
     * of a given WorksheetCollection.
     */
    public static int calculateColumnsNumber(WorksheetCollection worksheets,
            ExcelDocumentConfig documentConfig) {
        return calculateRowsOrColumnsNumber(worksheets, documentConfig, true);
    }

    /**
     * Calculates the number of rows which should be translated in the sheets of
     * a given WorksheetCollection.
     */
    public static int calculateRowsNumber(WorksheetCollection worksheets, ExcelDocumentConfig documentConfig) {
        return calculateRowsOrColumnsNumber(worksheets, documentConfig, false);
    }

    /**
     * Creates a font format (color, name and size) from an Aspose font.
     *
     * @param font
     *            the Aspose font
     * @return the font format
     */
    public static FontFormatInfo createFontFormatInfo(com.aspose.cells.Font font) {
        FontFormatInfo fontFormatInfo = new FontFormatInfo();

        Color fontColor = font.getColor();
        fontFormatInfo.setFontRed(XliffColor.unsignedToBytes(fontColor.getR()));
        fontFormatInfo.setFontGreen(XliffColor.unsignedToBytes(fontColor.getG()));
        fontFormatInfo.setFontBlue(XliffColor.unsignedToBytes(fontColor.getB()));
        fontFormatInfo.setFontName(XliffUtils.removeInvalidCharacters(font.getName()));
        fontFormatInfo.setFontSize(font.getDoubleSize());

        return fontFormatInfo;
    }

    /**
     * Calculates the default font format of the Excel object CELL, SHAPE,
     * CELL_PARAGRAPH or CHART_TITLE.
     *
     * @param translatableObject
     *            the Excel object
     * @return the default font format
     * @throws Exception
     *             if an error occurs
     */
    public static FontFormatInfo defaultFontFormat(ExcelObject translatableObject) throws Exception {
        ExcelObject.ExcelObjectType translatableObjectType = translatableObject.getObjectType();
        com.aspose.cells.Font firstFont = null;

        // CELL checks only for a null character array, while the other types also treat an empty
        // collection as having no runs and fall back to the object's font.
        switch (translatableObjectType)
            {
            case CELL:
                FontSetting[] cellCharacters = translatableObject.getSourceCell().getCharacters();
                if (cellCharacters != null) {
                    firstFont = getFirstFont(cellCharacters, null);
                } else {
                    firstFont = translatableObject.getSourceCell().getDisplayStyle().getFont();
                }
                break;
            case SHAPE:
                List<FontSetting> shapeCharacters = translatableObject.getShape().getCharacters();
                if (shapeCharacters != null && !shapeCharacters.isEmpty()) {
                    firstFont = getFirstFont(shapeCharacters.toArray(new FontSetting[shapeCharacters.size()]), null);
                } else {
                    firstFont = translatableObject.getShape().getFont();
                }
                break;
            case CELL_PARAGRAPH:
                FontSettings characters = translatableObject.getParagraphCharacters();
                if (characters != null && !characters.isEmpty()) {
                    firstFont = getFirstFont(null, characters);
                } else {
                    firstFont = translatableObject.getParagraphFont();
                }
                break;
            case CHART_TITLE:
                FontSetting[] characters2 = translatableObject.getChartTitle().characters();
                if (characters2 != null && characters2.length > 0) {
                    firstFont = getFirstFont(characters2, null);
                } else {
                    firstFont = translatableObject.getChartTitle().getFont();
                }
                break;
            default:
                return null;
            }

        return createFontFormatInfo(firstFont);
    }

    /**
     * Escapes &amp;, &lt; and &gt; for XML while keeping numeric character
     * references.
     *
     * @param s
     * @return
     */
    public static String escapeSpecialXmlSigns(String s) {
        // The last replace undoes the escaping of "&" in "&#", so "&#169;" survives as a numeric
        // reference, while "a&b" becomes "a&amp;b".
        return s.replaceAll("&", "&amp;").replaceAll(">", "&gt;").replaceAll("<", "&lt;").replaceAll("&amp;#", "&#");
    }

    /**
     * Returns a <code>List</code> containing column names if configuration for
     * header row is present
     *
     * @param sheetName
     * @param workbook
     * @param fromRowNumber
     * @return
     */
    public static List<String> getHeaders(String sheetName, Workbook workbook, int fromRowNumber) {

        List<String> headerList = new LinkedList<>();

        WorksheetCollection worksheets = workbook.getWorksheets();
        Worksheet worksheet = worksheets.get(sheetName);

        Cells cells = worksheet.getCells();

        int minColumn = cells.getMinColumn();
        int maxColumn = cells.getMaxDataColumn();

        // Check if worksheet is not empty
        if (maxColumn != NO_DATA) {

            // A missing header row is only an error when the sheet has data. An empty sheet
            // returns an empty list whatever fromRowNumber is.
            if (fromRowNumber == NO_DATA) {
                throw new RuntimeException(Messages.getString("ExcelUtils.12")); //$NON-NLS-1$
            }

            int columnIndex;
            for (columnIndex = minColumn; columnIndex <= maxColumn; columnIndex++) {

                Cell cell = cells.get(fromRowNumber, columnIndex);
                String cellText = cell.getStringValue();

                headerList.add(cellText);
            }
        }

        return headerList;
    }

    /**
     * Returns a map containing part of content for each worksheet
     *
     * @param workbook
     * @return
     */
    public static Map<String, Map<Integer, List<String>>> getPreview(Workbook workbook) {
        Map<String, Map<Integer, List<String>>> previewMap = new LinkedHashMap<>();

        WorksheetCollection worksheets = workbook.getWorksheets();

        int sheetsCount = worksheets.getCount();

        for (int sheetIndex = 0; sheetIndex < sheetsCount; sheetIndex++) {

            Worksheet worksheet = worksheets.get(sheetIndex);
            String sheetName = worksheet.getName();

            Cells cells = worksheet.getCells();

            int maxRows = cells.getMaxDataRow();
            int maxColumns = cells.getMaxDataColumn();

            // The preview is capped at rows 0..49, so at most 50 rows. Columns always start at 0,
            // not at the sheet's minimum column.
            int maxRow = MAXIMUM_PREVIEW_ROW_INDEX > maxRows ? maxRows : MAXIMUM_PREVIEW_ROW_INDEX;

            // Check if worksheet is not empty
            if (maxColumns != NO_DATA) {

                Map<Integer, List<String>> sheetMap = new LinkedHashMap<>();

                int rowIndex;
                for (rowIndex = 0; rowIndex <= maxRow; rowIndex++) {

                    List<String> columnList = new LinkedList<>();

                    int columnIndex;
                    for (columnIndex = 0; columnIndex <= maxColumns; columnIndex++) {

                        Cell cell = cells.get(rowIndex, columnIndex);
                        String cellText = cell.getStringValue();

                        columnList.add(cellText);
                    }

                    sheetMap.put(rowIndex, columnList);
                }

                previewMap.put(sheetName, sheetMap);
            } else {
                // Empty sheets still get an entry, so every sheet name appears in the preview in
                // sheet order.
                previewMap.put(sheetName, new HashMap<Integer, List<String>>());
            }
        }

        return previewMap;
    }

    /**
     * Extracts string value from cell
     *
     * @param cell
     * @param locale
     * @return
     */
    public static String getStringValue(Cell cell, Locale locale) {

        String cellText;
        String formula = cell.getFormula();
        int cellType = cell.getType();

        /*
         * We always need to check if the cell contains a formula. If there is a
         * formula, we want to extract the formula, not the actual value.
         */
        if (StringUtils.isNotBlank(formula)) {
            cellText = formula;
        } else {
            // cell value type codes as returned by Cell.getType()
            switch(cellType)
                {
                case 16: // boolean
                    Boolean cellBoolean = (Boolean) cell.getValue();
                    cellText = String.valueOf(cellBoolean);
                    if (_logger.isDebugEnabled()) {
                        _logger.debug(Messages.getString("ExcelUtils.2")); //$NON-NLS-1$
                    }
                    break;
                case 4: // date time
                    DateTime cellDateTime = cell.getDateTimeValue();
                    Date cellDate = cellDateTime.toDate();
                    // Dates are rendered with the target locale's medium date and time format, not
                    // the cell's own number format.
                    DateFormat cellDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
                            locale.getJdkLocale());
                    cellText = cellDateFormat.format(cellDate);
                    if (_logger.isDebugEnabled()) {
                        _logger.debug(Messages.getString("ExcelUtils.4")); //$NON-NLS-1$
                    }
                    break;
                case 2: // numeric
                    double cellValue = cell.getDoubleValue();
                    // A percent-styled cell holding 0.25 is turned into 25.0, so the text matches
                    // what Excel shows.
                    if (cell.isStyleSet() && cell.getStyle().isPercent()) {
                        cellValue = PERCENT_FACTOR * cellValue;
                    }
                    cellText = Double.toString(cellValue);
                    // For example, 25.0 becomes "25". Other values go through BigDecimal, so
                    // scientific notation like "1.0E-5" becomes "0.00001".
                    if (cellText.endsWith(INTEGER_END)) {
                        // replace removes every ".0" occurrence, but Double.toString emits only
                        // one decimal point, so only the trailing one is removed here.
                        cellText = cellText.replace(INTEGER_END, ""); //$NON-NLS-1$
                    } else {
                        BigDecimal bd = new BigDecimal(cellText);
                        cellText = bd.toPlainString();
                    }
                    if (_logger.isDebugEnabled()) {
                        _logger.debug(Messages.getString("ExcelUtils.5")); //$NON-NLS-1$
                    }
                    break;
                case 8: // string
                    cellText = cell.getStringValue();
                    if (_logger.isDebugEnabled()) {
                        _logger.debug(Messages.getString("ExcelUtils.9")); //$NON-NLS-1$
                    }
                    break;
                case 32: // error
                    String cellError = (String) cell.getValue();
                    cellText = cellError;
                    if (_logger.isDebugEnabled()) {
                        _logger.debug(Messages.getString("ExcelUtils.6")); //$NON-NLS-1$
                    }
                    break;
                case 1: // null
                    cellText = ""; //$NON-NLS-1$
                    if (_logger.isDebugEnabled()) {
                        _logger.debug(Messages.getString("ExcelUtils.3")); //$NON-NLS-1$
                    }
                    break;
                default:
                    cellText = ""; //$NON-NLS-1$
                    if (_logger.isDebugEnabled()) {
                        _logger.debug(Messages.getString("ExcelUtils.10")); //$NON-NLS-1$
                    }
                    break;
                }
        }

        return cellText;
    }

    /**
     * Checks if an array of font settings and a font for undefined indices
     * contains at least one text which is not encoded by a symbol font.
     *
     * @param charactersArray
     *            An array of font settings
     * @param font
     *            A font to check if indices are not defined by font settings
     * @return true, if there is at least one text which is not encoded by a
     *         symbol font.
     */
    public static boolean hasTranslatableText(FontSetting[] charactersArray, Font font) {
        String fontName = font.getName();
        // With no rich-text runs, the cell or shape font alone decides. Otherwise one non-symbol
        // run is enough to make the text translatable.
        if (charactersArray == null || charactersArray.length == 0) {
            if (SymbolHelper.isSymbol(fontName)) {
                return false;
            }
            return true;
        }
        for (FontSetting characters : charactersArray) {
            String charactersFontName = characters.getFont().getName();
            if (!SymbolHelper.isSymbol(charactersFontName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if a list of font settings and a font for undefined indices
     * contains at least one text which is not encoded by a symbol font.
     *
     * @param charactersArray
     *            A list of font settings
     * @param font
     *            A font to check if indices are not defined by font settings
     * @return true, if there is at least one text which is not encoded by a
     *         symbol font.
     */
    public static boolean hasTranslatableText(List<FontSetting> charactersArray, Font font) {
        String fontName = font.getName();
        if (charactersArray == null || charactersArray.size() == 0) {
            if (SymbolHelper.isSymbol(fontName)) {
                return false;
            }
            return true;
        }
        for (FontSetting characters : charactersArray) {
            String charactersFontName = characters.getFont().getName();
            if (!SymbolHelper.isSymbol(charactersFontName)) {
                return true;
            }
        }
        return false;
    }

    /**
     *
     * @param cell
     *            , the provided cell to be checked,
     * @return true, if the cell is in a hidden column or in a hidden row.
     *
     */
    public static boolean isInHiddenRowOrColumn(Cell cell) {
        boolean hidden = false;

        int rowIndex = cell.getRow();
        int columnIndex = cell.getColumn();
        Cells cells = cell.getWorksheet().getCells();

        // Both lookups go through the row and column collections by index, so the cell's own row
        // and column flags decide visibility.
        Column column = cells.getColumns().get(columnIndex);
        Row row = cells.getRows().get(rowIndex);

        hidden = row.isHidden() || column.isHidden();
        return hidden;
    }

    /**
     * Checks if the sheet name occurs inside of quotes inside a formula and the
     * name of the sheet changes so that quotes don't spread inside a formula.
     *
     * @param oldName
     *            the old name of the sheet
     * @param newName
     *            the new name of the sheet.
     * @return true, if quotes in formula where there with old name and are not
     *         there anymore with new name.
     */
    public static boolean quotesDisappearAfterTranslation(String oldName, String newName) {
        return sheetNameCausesQuotesAppear(oldName) && !sheetNameCausesQuotesAppear(newName);
    }

    /**
     * Calculates the number of either columns or rows which should be
     * translated in the sheets of a given WorksheetCollection.
     *
     * @param worksheets
     *            the collection of Worksheet objects
     * @param documentConfig
     *            the document configuration
     * @param calculateColumnsNumber
     *            whether the method should calculate the total number of
     *            columns to be translated
     * @return the calculated number of either columns or rows
     */
    protected static int calculateRowsOrColumnsNumber(WorksheetCollection worksheets,
            ExcelDocumentConfig documentConfig, boolean calculateColumnsNumber) {
        int rowOrColumnNumber = 0;

        if (documentConfig.fullTranslation()) {
            // translate all worksheets from the file
            for (int i = 0; i < worksheets.getCount(); i++) {
                Worksheet worksheet = worksheets.get(i);
                Cells cells = worksheet.getCells();

                if (calculateColumnsNumber) {
                    // getMaxDataColumn is -1 for a sheet without data, so an empty sheet adds 0. A
                    // sheet whose last data column is 4 adds 5.
                    rowOrColumnNumber += cells.getMaxDataColumn() + 1;
                } else {
                    rowOrColumnNumber += cells.getMaxDataRow() + 1;
                }
            }
        } else {
            Set<Map.Entry<String, WorksheetConfig>> worksheetConfigSet = documentConfig.getWorksheetConfigMap().entrySet();
            // Throws NoSuchElementException if the worksheet config map is empty. A single "*" key
            // means every sheet is counted, the same as full translation.
            Map.Entry<String, WorksheetConfig> entry = worksheetConfigSet.iterator().next();
            boolean isAllSheetTranslation = (worksheetConfigSet.size() == 1 && entry.getKey().equals("*"));
            if (isAllSheetTranslation) {
                for (int i = 0; i < worksheets.getCount(); i++) {
                    Worksheet worksheet = worksheets.get(i);
                    Cells cells = worksheet.getCells();

                    if (calculateColumnsNumber) {
                        rowOrColumnNumber += cells.getMaxDataColumn() + 1;
                    } else {
                        rowOrColumnNumber += cells.getMaxDataRow() + 1;
                    }
                }
            } else {

                // get row/column by row/column
                for (Map.Entry<String, WorksheetConfig> worksheetConfigEntry : worksheetConfigSet) {
                    Worksheet worksheet;

                    if (documentConfig.isWorksheetConfigByName()) {
                        String sheetname = worksheetConfigEntry.getKey();

                        // With per-name configs, "*" is only valid as the sole key, so any other
                        // use is rejected here instead of being looked up as a sheet name.
                        if (sheetname.equals("*")) {
                            throw new RuntimeException(Messages.getString("ExcelUtils.15")); //$NON-NLS-1$
                        }

                        worksheet = worksheets.get(sheetname);

                        if (worksheet == null) {
                            throw new RuntimeException(
                                    String.format(Messages.getString("ExcelUtils.11"), sheetname)); //$NON-NLS-1$
                        }
                    } else {
                        // Non-numeric keys make parseInt throw NumberFormatException, which is not
                        // wrapped like the index error below.
                        int sheetIndex = Integer.parseInt(worksheetConfigEntry.getKey());

                        try {
                            worksheet = worksheets.get(sheetIndex);
                        } catch (IndexOutOfBoundsException e) {
                            throw new RuntimeException(
                                    String.format(Messages.getString("ExcelUtils.14"), sheetIndex), e); //$NON-NLS-1$
                        }
                    }

                    Cells cells = worksheet.getCells();

                    if (calculateColumnsNumber) {
                        rowOrColumnNumber += cells.getMaxDataColumn() + 1;
                    } else {
                        rowOrColumnNumber += cells.getMaxDataRow() + 1;
                    }
                }
            }
        }

        return rowOrColumnNumber;
    }

    /**
     * @param font
     * @return StyleFontInfo
     */
    protected static StyleFontInfo createStyleFontInfo(com.aspose.cells.Font font) {

        StyleFontInfo result = new StyleFontInfo();

        result.setBold(font.isBold());
        result.setItalic(font.isItalic());
        result.setUnderlineType(font.getUnderline());
        result.setStrikeThrough(font.isStrikeout());
        result.setSuperscript(font.isSuperscript());
        result.setSubscript(font.isSubscript());
        result.setExcel(true);

        return result;
    }

    /**
     * Helper method that checks if a character is a character of the English
     * alphabet.
     *
     * @param ch
     *            the chacter.
     * @return true if character is an English alphabet character
     */
    static boolean isEnglishAlphabeticCharacter(char ch) {
        return ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z'));
    }

    /**
     * Helper method that checks if a sheetname causes quotation marks to appear
     * inside the annotation of this sheetname in a formula. There could be
     * more rules, that we might discover in the future.
     */
    static boolean sheetNameCausesQuotesAppear(String sheetName) {
        return (StringUtils.containsAny(sheetName, ExcelConstants.INVALID_SHEETNAME_WORD_SEPARATORS)
                || Character.isDigit(sheetName.charAt(0))
                || sheetNameEndsWithNumberAndWillBeSurroundedByQuotesInFormula(sheetName));
    }

    /**
     * Helper method that checks if a sheet name ends with a number that will
     * have quotes put around it if it is used in a formula.
     */
    static boolean sheetNameEndsWithNumberAndWillBeSurroundedByQuotesInFormula(String sheetName) {
        // Throws StringIndexOutOfBoundsException on an empty name, as does the first-character
        // check in sheetNameCausesQuotesAppear.
        if (!Character.isDigit(sheetName.charAt(sheetName.length() - 1))) {
            return false;
        }

        int i;
        for (i = sheetName.length() - 1; i >= 0; i--) {
            if (!Character.isDigit(sheetName.charAt(i))) {
                break;
            }
        }

        // After the loop, i indexes the last non-digit. i > 2 means more than three characters
        // come before the trailing digits, so the name is not a letters-plus-number form.
        if (i > 2) {
            return false;
        }

        // The prefix before the digits must be only ASCII letters. For example, "AB12" stops with
        // i at -1 and returns true, "A-12" stops at '-' and returns false, and "123" with no
        // letters is also true.
        for (; i >= 0; i--) {
            if (!isEnglishAlphabeticCharacter(sheetName.charAt(i))) {
                break;
            }
        }

        if (i >= 0) {
            return false;
        }

        return true;
    }

    /**
     * Returns the first Font object from an array of FontSetting objects or if
     * the array is null from a FontSettings object.
     * <p>
     * If the font is encoded by a symbol font it tries to find the next font
     * which is not encoded by a symbol font.
     * </p>
     *
     * @param charactersArray
     *            the array of FontSetting objects
     * @param characters
     *            the FontSettings object
     * @return the first font or the next not-symbolic font
     */
    private static Font getFirstFont(FontSetting[] charactersArray, FontSettings characters) {
        Font result = null;

        // A non-null FontSettings takes precedence, and charactersArray is then ignored. When
        // characters is null, the array must not be null.
        if (characters == null) {
            for (FontSetting fontSetting : charactersArray) {
                result = fontSetting.getFont();

                if (!SymbolHelper.isSymbol(result.getName())) {
                    break;
                }
            }
        } else {
            for (int i = 0; i < characters.count(); i++) {
                result = characters.getByIndex(i).getFont();

                if (!SymbolHelper.isSymbol(result.getName())) {
                    break;
                }
            }
        }

        return result;
    }

}
