/*
 * Converts an Excel filter configuration between XML text and an ExcelDocumentConfig object.
 * loadExcelConfig parses a file path or an in-memory string with dom4j. It then runs one loader
 * per setting against the configuration element, and each loader changes the result only when its
 * element is present or a TXLF default applies. saveExcelConfig goes the other way: it writes
 * every flag, then writes the optional regexps and the per-sheet row and column settings as nested
 * elements. A static flag set during parsing tells the loaders whether the XML came from a string,
 * which switches several absent-element defaults.
 */
package org.brarimex.filters3.msoffice.excel;

import java.io.File;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class ExcelConfigurationProvider {

    /**
     * Shared by every call in the process. parseXmlConfiguration sets it when a configuration
     * string is parsed, and the cell comment, validation, drop-down, cell order and soft return
     * loaders read it to pick their defaults.
     */
    private static boolean _configurationLoadedFromTxlfFile = false;

    private static final String CONFIGURATION_XPATH = "//configuration";

    private static final String CONFIGURATION_ELEMENT = "configuration";

    private static final String SHEETS_XPATH = "sheets/sheet";

    private static final String SHEETS_ELEMENT = "sheets";

    private static final String SHEET = "sheet";

    private static final String ROW_FROM_NUMBER = "rowFromNumber";

    private static final String NUMBER_ATTRIBUTE = "@number";

    private static final String NUMBER = "number";

    private static final String NAME_ATTRIBUTE = "@name";

    private static final String NAME = "name";

    private static final String COLUMNS_XPATH = "columns/column";

    private static final String COLUMNS_ELEMENT = "columns";

    private static final String COLUMN = "column";

    private static final String SOURCE_COLUMN = "sourceColumn";

    private static final String TARGET_COLUMN = "targetColumn";

    private static final String NUMBER_REGEXP = "numberRegexp";

    private static final String TRANSLATE_HIDDEN_SHEETS = "translate_hidden_sheets";

    private static final String NUMBER_EXTRACTION = "number_extraction";

    private static final String NUMBER_EXTRACTION_ON_TEXT_CELLS = "number_extraction_on_text_cells";

    private static final String TRANSLATE_DATA_VALIDATION_COMMENTS = "translate_data_validation_comments";

    private static final String TRANSLATE_FORMULA_CELLS = "translate_formula_cells";

    private static final String TRANSLATE_HIDDEN_CELLS = "translate_hidden_cells";

    private static final String REGEXP = "regexp";

    private static final String TRANSLATE_SHEET_NAMES = "translate_sheet_names";

    /**
     * Written on the sheets element so an XML reader keeps whitespace in sheet names and range
     * text, per the XML spec's xml:space rule.
     */
    private static final String XML_SPACE_ATTRIBUTE = "xml:space";

    private static final String XML_SPACE_VALUE = "preserve";

    private static final String COLUMN_RANGES_XPATH = "columns/sourceColumnRange";

    private static final String SOURCE_COLUMN_RANGE = "sourceColumnRange";

    /**
     * Separates range entries in sourceColumnRange text, while the dash separates the two ends of
     * one entry. For example, "1-3;5" yields columns 1, 2, 3 and 5.
     */
    private static final String RANGES_SEPARATOR = ";";

    private static final String RANGE_SEPARATOR = "-";

    private static final String TRANSLATE_CELL_COMMENTS = "translate_cell_comments";

    private static final String TRANSLATE_DROP_DOWN_LISTS = "translate_drop_down_lists";

    private static final String ROW_END_NUMBER = "rowEndNumber";

    private static final String LENGTH_RESTRICTION_COLUMN = "lengthRestrictionColumn";

    private static final String EXTRACT_CELL_ORDER_BY_COLUMN = "extract_cell_order_by_column";

    private static final String EXTRACT_SOFT_RETURN_STRATEGY = "extract_soft_return_strategy";

    private static final String ROWS_ELEMENT = "rows";

    private static final String SOURCE_ROW = "sourceRow";

    private static final String TARGET_ROW = "targetRow";

    private static final String ROW = "row";

    /**
     * Resolves to "rows/row", relative to a sheet node.
     */
    private static final String ROWS_XPATH = ROWS_ELEMENT + "/" + ROW;

    private static final String EXTRACT_SHAPES_CONTENT = "extract_shapes_content";

    private static final String EXTRACT_CHARTS_CONTENT = "extract_charts_content";

    /**
     * Builds a config starting from the defaults of new ExcelDocumentConfig(), then lets each
     * loader override the fields whose elements appear in the XML. The file argument wins over
     * fileContent, and if neither yields a document, the untouched default config is returned.
     */
    public static ExcelDocumentConfig loadExcelConfig(String file, String fileContent) {

        ExcelDocumentConfig resultConfig = new ExcelDocumentConfig();

        try {

            Document xmlDocument = parseXmlConfiguration(file, fileContent);

            // Null here means the path was non-blank but no such file exists, or both arguments
            // were blank.
            if (xmlDocument == null) {
                return resultConfig;
            }

            // An absolute XPath, so the configuration element is found at any depth. Every loader
            // below queries relative to this node.
            Node configuration = xmlDocument.selectSingleNode(CONFIGURATION_XPATH);

            // Each loader reads one child element. Apart from the worksheet loader, which may set
            // the by-name flag, they touch separate fields, so their order matters little.
            loadRegexp(configuration, resultConfig);
            loadTranslateSheetNames(configuration, resultConfig);
            loadTranslateFormulaCells(configuration, resultConfig);
            loadTranslateHiddenCells(configuration, resultConfig);
            loadTranslateDataValidationComments(configuration, resultConfig);
            loadNumberExtractionOnTextCells(configuration, resultConfig);
            loadNumberRegexp(configuration, resultConfig);
            loadTranslateHiddenSheets(configuration, resultConfig);
            loadNumberExtraction(configuration, resultConfig);
            loadWorksheetConfiguration(configuration, resultConfig);
            loadTranslateCellComments(configuration, resultConfig);
            loadTranslateDropDownLists(configuration, resultConfig);
            loadExtractCellOrderByColumn(configuration, resultConfig);
            loadExtractSoftReturnStrategy(configuration, resultConfig);
            loadExtractShapesContent(configuration, resultConfig);
            loadExtractChartsContent(configuration, resultConfig);

            return resultConfig;

        } catch (DocumentException e) {
            // Wraps a parse failure, such as malformed XML or an unreadable file, as unchecked, so
            // callers are not forced to declare DocumentException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Produces XML that loadExcelConfig can read back. Boolean flags are always written, as "true"
     * or "false". The regexps, sheets, rows and columns are written only when set or non-empty.
     */
    public static String saveExcelConfig(ExcelDocumentConfig excelConfig) {

        Document xmlDocument = DocumentHelper.createDocument();
        Element configuration = xmlDocument.addElement(CONFIGURATION_ELEMENT);
        Pattern regex = excelConfig.getRegex();
        // Omitted when absent or blank, which matches loadRegexp: that loader adds a regex only
        // for non-empty text.
        if (regex != null && StringUtils.isNotBlank(regex.pattern())) {
            configuration.addElement(REGEXP).addText(regex.pattern());
        }
        configuration.addElement(NUMBER_EXTRACTION).addText(String.valueOf(excelConfig.numberExtraction()));

        configuration.addElement(NUMBER_EXTRACTION_ON_TEXT_CELLS)
                .addText(String.valueOf(excelConfig.numberExtractionOnTextCells()));

        configuration.addElement(TRANSLATE_SHEET_NAMES).addText(String.valueOf(excelConfig.translateSheetNames()));
        configuration.addElement(TRANSLATE_CELL_COMMENTS)
                .addText(String.valueOf(excelConfig.isTranslateCellComments()));
        // The element states the positive sense while the config stores the skip sense, so the
        // value is inverted here. loadTranslateFormulaCells inverts it back, and skipFormulaCells
        // true is written as "false".
        configuration.addElement(TRANSLATE_FORMULA_CELLS)
                .addText(String.valueOf(excelConfig.skipFormulaCells() == false));
        configuration.addElement(TRANSLATE_HIDDEN_CELLS)
                .addText(String.valueOf(excelConfig.skipHiddenRowsAndColumns() == false));
        configuration.addElement(TRANSLATE_HIDDEN_SHEETS).addText(String.valueOf(excelConfig.translateHiddenSheets()));
        configuration.addElement(TRANSLATE_DATA_VALIDATION_COMMENTS)
                .addText(String.valueOf(excelConfig.translateDataValidationComments()));
        configuration.addElement(TRANSLATE_DROP_DOWN_LISTS)
                .addText(String.valueOf(excelConfig.isTranslateDropDownLists()));
        configuration.addElement(EXTRACT_CELL_ORDER_BY_COLUMN)
                .addText(Boolean.toString(excelConfig.extractCellOrderByColumn()));
        // Written as the type's text value, which loadExtractSoftReturnStrategy turns back into a
        // type with SoftReturnStrategyType.getType.
        configuration.addElement(EXTRACT_SOFT_RETURN_STRATEGY)
                .addText(excelConfig.getSoftReturnStrategyType().value());

        configuration.addElement(EXTRACT_SHAPES_CONTENT)
                .addText(String.valueOf(excelConfig.isExtractShapesContent()));
        configuration.addElement(EXTRACT_CHARTS_CONTENT)
                .addText(String.valueOf(excelConfig.isExtractChartsContent()));

        String numberRegexp = excelConfig.getNumberRegexp();
        if (StringUtils.isNotBlank(numberRegexp)) {
            configuration.addElement(NUMBER_REGEXP).addText(numberRegexp);
        }

        // The sheets element appears only when at least one sheet config exists, so an empty map
        // produces no sheets node at all.
        if (!excelConfig.getWorksheetConfigMap().isEmpty()) {
            Element sheets = configuration.addElement(SHEETS_ELEMENT).addAttribute(XML_SPACE_ATTRIBUTE,
                    XML_SPACE_VALUE);
            for (String sheet : excelConfig.getWorksheetConfigMap().keySet()) {
                WorksheetConfig worksheetConfig = excelConfig.getWorksheetConfigMap().get(sheet);
                Element sheetElement = sheets.addElement(SHEET);
                // One flag for the whole config decides whether each map key is written as a name
                // or as a number element. Either form is what loadWorksheetConfiguration looks up
                // first.
                if (excelConfig.isWorksheetConfigByName()) {
                    sheetElement.addElement(NAME).addText(sheet);
                } else {
                    sheetElement.addElement(NUMBER).addText(sheet);
                }
                sheetElement.addElement(ROW_FROM_NUMBER).addText(Integer.toString(worksheetConfig.fromRow()));
                // rowEndNumber is optional, so it is written only when configured. rowFromNumber
                // is always written because the loader parses it unconditionally.
                if (worksheetConfig.isRowEndNumberConfigured()) {
                    sheetElement.addElement(ROW_END_NUMBER).addText(Integer.toString(worksheetConfig.toRow()));
                }
                if (!worksheetConfig.getRows().isEmpty()) {
                    Element rows = sheetElement.addElement(ROWS_ELEMENT);

                    for (RowConfig rowConfig : worksheetConfig.getRows()) {
                        Element row = rows.addElement(ROW);
                        row.addElement(SOURCE_ROW).addText(Integer.toString(rowConfig.getSourceRow()));
                        row.addElement(TARGET_ROW).addText(Integer.toString(rowConfig.getTargetRow()));

                    }
                }
                if (!worksheetConfig.getColumns().isEmpty()) {
                    Element columns = sheetElement.addElement(COLUMNS_ELEMENT);
                    // Range mode writes back the raw range text that was stored at load time, not
                    // the expanded per-column entries. This keeps "1-3;5" as is rather than
                    // turning it into four column elements.
                    if (worksheetConfig.isColumnsConfiguredByRange()) {
                        Element columnRange = columns.addElement(SOURCE_COLUMN_RANGE);
                        columnRange.addText(worksheetConfig.getColumnRange());
                    } else {
                        for (ColumnConfig columnConfig : worksheetConfig.getColumns()) {
                            Element column = columns.addElement(COLUMN);
                            column.addElement(SOURCE_COLUMN).addText(Integer.toString(columnConfig.getSourceColumn()));
                            // The target is written even when it is -1, because the loader parses
                            // targetColumn for every explicit column element.
                            column.addElement(TARGET_COLUMN).addText(Integer.toString(columnConfig.getTargetColumn()));
                            if (columnConfig.isLengthRestrictionColumnConfigured()) {
                                column.addElement(LENGTH_RESTRICTION_COLUMN)
                                        .addText(Integer.toString(columnConfig.getLengthRestrictionColumn()));
                            }
                        }
                    }
                }
            }
        }

        // Returns the whole document serialized as one XML string.
        return xmlDocument.asXML();
    }

    private static boolean isConfigurationLoadedFromTxlfFile() {
        return _configurationLoadedFromTxlfFile;
    }

    /**
     * Either reads explicit column elements or, when there are none, a sourceColumnRange string. A
     * sheet is therefore never configured both ways: explicit column elements take precedence and
     * the range is then ignored.
     */
    @SuppressWarnings("rawtypes")
    private static void loadColumnConfiguration(Node sheet, WorksheetConfig worksheetConfig) {
        List columns = sheet.selectNodes(COLUMNS_XPATH);
        if (columns.isEmpty()) {
            Node sourceColumnRange = sheet.selectSingleNode(COLUMN_RANGES_XPATH);
            if (sourceColumnRange != null) {
                // Marks range mode and keeps the raw text so that saveExcelConfig can write the
                // range back unchanged.
                worksheetConfig.setColumnsConfiguredByRange(true);
                String columnRangeContent = sourceColumnRange.getText();
                worksheetConfig.setColumnRange(columnRangeContent);
                StringTokenizer columnRanges = new StringTokenizer(columnRangeContent, RANGES_SEPARATOR);
                ColumnConfig cc = null;
                while (columnRanges.hasMoreElements()) {
                    String columnRange = columnRanges.nextToken();
                    StringTokenizer columnIndices = new StringTokenizer(columnRange, RANGE_SEPARATOR);
                    // Exactly two dash-separated parts make an inclusive range. Anything else is
                    // parsed whole as one integer, so text like "1-2-3" fails with
                    // NumberFormatException.
                    if (columnIndices.countTokens() == 2) {
                        int start = Integer.parseInt(columnIndices.nextToken());
                        int end = Integer.parseInt(columnIndices.nextToken());
                        // Inclusive on both ends: "2-4" adds columns 2, 3 and 4. A reversed range
                        // such as "4-2" adds nothing. Each column gets target -1 from the
                        // single-argument constructor.
                        for (int i = start; i <= end; i++) {
                            cc = new ColumnConfig(i);
                            worksheetConfig.addColumnConfig(cc);
                        }
                    } else {
                        cc = new ColumnConfig(Integer.parseInt(columnRange));
                        worksheetConfig.addColumnConfig(cc);
                    }
                }
            }
        } else {
            Iterator columnIterator = columns.iterator();
            while (columnIterator.hasNext()) {
                Node column = (Node) columnIterator.next();
                Node sourceColumn = column.selectSingleNode(SOURCE_COLUMN);
                // Both sourceColumn and targetColumn are parsed without a null check, so each
                // column element must contain both.
                int source = Integer.parseInt(sourceColumn.getText());
                Node targetColumn = column.selectSingleNode(TARGET_COLUMN);
                int target = Integer.parseInt(targetColumn.getText());
                ColumnConfig columnConfig = new ColumnConfig(source, target);

                // Optional. When absent, the column keeps -1, which ColumnConfig treats as not
                // configured.
                Node lengthRestrictionColumn = column.selectSingleNode(LENGTH_RESTRICTION_COLUMN);
                if (lengthRestrictionColumn != null) {
                    columnConfig.setLengthRestrictionColumn(Integer.parseInt(lengthRestrictionColumn.getText()));
                }

                worksheetConfig.addColumnConfig(columnConfig);
            }
        }
    }

    /**
     * Uses the element's value when present. When it is absent and the XML came from a string, the
     * loader forces false; otherwise it leaves the constructed default in place.
     */
    private static void loadExtractCellOrderByColumn(Node configuration, ExcelDocumentConfig resultConfig) {
        Node extractCellOrderByColumn = configuration.selectSingleNode(EXTRACT_CELL_ORDER_BY_COLUMN);
        if (extractCellOrderByColumn != null) {
            boolean value = Boolean.parseBoolean(extractCellOrderByColumn.getText());
            resultConfig.setExtractCellOrderByColumn(value);
        } else if (isConfigurationLoadedFromTxlfFile()) {
            // default for configuration read from TXLF content
            resultConfig.setExtractCellOrderByColumn(false);
        }

    }

    private static void loadExtractChartsContent(Node configuration, ExcelDocumentConfig resultConfig) {
        Node extractChartsContent = configuration.selectSingleNode(EXTRACT_CHARTS_CONTENT);
        if (extractChartsContent != null) {
            boolean value = Boolean.parseBoolean(extractChartsContent.getText());
            resultConfig.setExtractChartsContent(value);
        }
    }

    private static void loadExtractShapesContent(Node configuration, ExcelDocumentConfig resultConfig) {
        Node extractShapesContent = configuration.selectSingleNode(EXTRACT_SHAPES_CONTENT);
        if (extractShapesContent != null) {
            boolean value = Boolean.parseBoolean(extractShapesContent.getText());
            resultConfig.setExtractShapesContent(value);
        }
    }

    /**
     * Maps the element text to a type via SoftReturnStrategyType.getType. When the element is
     * absent and the XML came from a string, TAG is used; otherwise the default stays.
     */
    private static void loadExtractSoftReturnStrategy(Node configuration, ExcelDocumentConfig resultConfig) {
        Node extractsoftReturnStrategy = configuration.selectSingleNode(EXTRACT_SOFT_RETURN_STRATEGY);
        if (extractsoftReturnStrategy != null) {
            SoftReturnStrategyType value = SoftReturnStrategyType.getType(extractsoftReturnStrategy.getText());
            resultConfig.setSoftReturnStrategyType(value);
        } else if (isConfigurationLoadedFromTxlfFile()) {
            // default for configuration read from TXLF content
            resultConfig.setSoftReturnStrategyType(SoftReturnStrategyType.TAG);
        }

    }

    /**
     * Boolean.parseBoolean returns true only for "true" in any letter case, so text such as "yes"
     * or "1" sets false.
     */
    private static void loadNumberExtraction(Node configuration, ExcelDocumentConfig resultConfig) {
        Node numberExtraction = configuration.selectSingleNode(NUMBER_EXTRACTION);
        if (numberExtraction != null) {
            boolean value = Boolean.parseBoolean(numberExtraction.getText());
            resultConfig.setNumberExtraction(value);
        }
    }

    private static void loadNumberExtractionOnTextCells(Node configuration, ExcelDocumentConfig resultConfig) {
        Node numberExtractionOnTextCells = configuration.selectSingleNode(NUMBER_EXTRACTION_ON_TEXT_CELLS);
        if (numberExtractionOnTextCells != null) {
            boolean value = Boolean.parseBoolean(numberExtractionOnTextCells.getText());
            resultConfig.setNumberExtractionOnTextCells(value);
        }
    }

    /**
     * Unlike the other loaders, this one always writes a value. An absent element sets null,
     * replacing any default the config had.
     */
    private static void loadNumberRegexp(Node configuration, ExcelDocumentConfig resultConfig) {
        Node numberRegexp = configuration.selectSingleNode(NUMBER_REGEXP);
        if (numberRegexp != null) {
            resultConfig.setNumberRegexp(numberRegexp.getText());
        } else {
            resultConfig.setNumberRegexp(null);
        }
    }

    /**
     * An element with empty text is ignored, so no empty pattern is ever added.
     */
    private static void loadRegexp(Node configuration, ExcelDocumentConfig resultConfig) {
        Node regexp = configuration.selectSingleNode(REGEXP);
        if (regexp != null) {
            String regex = regexp.getText();
            if (StringUtils.isNotEmpty(regex)) {
                resultConfig.addRegex(regex);
            }
        }
    }

    /**
     * Each row element must have both sourceRow and targetRow, since both are parsed without a
     * null check. Rows are added in document order.
     */
    @SuppressWarnings("rawtypes")
    private static void loadRowConfiguration(Node sheet, WorksheetConfig worksheetConfig) {
        List rows = sheet.selectNodes(ROWS_XPATH);
        if (!rows.isEmpty()) {
            Iterator rowsIterator = rows.iterator();
            while (rowsIterator.hasNext()) {
                Node row = (Node) rowsIterator.next();
                Node sourceRow = row.selectSingleNode(SOURCE_ROW);
                int source = Integer.parseInt(sourceRow.getText());
                Node targetRow = row.selectSingleNode(TARGET_ROW);
                int target = Integer.parseInt(targetRow.getText());
                RowConfig rowConfig = new RowConfig(source, target);

                worksheetConfig.addRowConfig(rowConfig);
            }
        }
    }

    /**
     * When the element is absent, TXLF-sourced configurations default to translating cell comments
     * (true); otherwise the constructed default is kept.
     */
    private static void loadTranslateCellComments(Node configuration, ExcelDocumentConfig resultConfig) {
        Node translateCellComments = configuration.selectSingleNode(TRANSLATE_CELL_COMMENTS);
        if (translateCellComments != null) {
            boolean value = Boolean.parseBoolean(translateCellComments.getText());
            resultConfig.setTranslateCellComments(value);
        } else if (isConfigurationLoadedFromTxlfFile()) {
            // default for configuration read from TXLF content
            resultConfig.setTranslateCellComments(true);
        }

    }

    /**
     * When the element is absent, TXLF-sourced configurations default to false; otherwise the
     * constructed default is kept.
     */
    private static void loadTranslateDataValidationComments(Node configuration, ExcelDocumentConfig resultConfig) {
        Node translateDataValidationComments = configuration.selectSingleNode(TRANSLATE_DATA_VALIDATION_COMMENTS);
        if (translateDataValidationComments != null) {
            boolean value = Boolean.parseBoolean(translateDataValidationComments.getText());
            resultConfig.setTranslateDataValidationComments(value);
        } else if (isConfigurationLoadedFromTxlfFile()) {
            // default for configuration read from TXLF content
            resultConfig.setTranslateDataValidationComments(false);
        }
    }

    /**
     * When the element is absent, TXLF-sourced configurations default to false; otherwise the
     * constructed default is kept.
     */
    private static void loadTranslateDropDownLists(Node configuration, ExcelDocumentConfig resultConfig) {
        Node translateDropDownLists = configuration.selectSingleNode(TRANSLATE_DROP_DOWN_LISTS);
        if (translateDropDownLists != null) {
            boolean value = Boolean.parseBoolean(translateDropDownLists.getText());
            resultConfig.setTranslateDropDownLists(value);
        } else if (isConfigurationLoadedFromTxlfFile()) {
            // default for configuration read from TXLF content
            resultConfig.setTranslateDropDownLists(false);
        }
    }

    private static void loadTranslateFormulaCells(Node configuration, ExcelDocumentConfig resultConfig) {
        Node translateFormulaCells = configuration.selectSingleNode(TRANSLATE_FORMULA_CELLS);
        if (translateFormulaCells != null) {
            boolean value = Boolean.parseBoolean(translateFormulaCells.getText());
            // Stores the inverse, so translate_formula_cells "true" means skip formula cells is
            // false. saveExcelConfig applies the matching inversion.
            resultConfig.setSkipFormulaCells(value == false);
        }
    }

    private static void loadTranslateHiddenCells(Node configuration, ExcelDocumentConfig resultConfig) {
        Node translateHiddenCells = configuration.selectSingleNode(TRANSLATE_HIDDEN_CELLS);
        if (translateHiddenCells != null) {
            boolean value = Boolean.parseBoolean(translateHiddenCells.getText());
            // Stored inverted, so translate_hidden_cells "true" clears the
            // skip-hidden-rows-and-columns setting.
            resultConfig.setSkipHiddenRowsAndColumns(value == false);
        }
    }

    private static void loadTranslateHiddenSheets(Node configuration, ExcelDocumentConfig resultConfig) {
        Node translateHiddenSheets = configuration.selectSingleNode(TRANSLATE_HIDDEN_SHEETS);
        if (translateHiddenSheets != null) {
            boolean value = Boolean.parseBoolean(translateHiddenSheets.getText());
            resultConfig.setTranslateHiddenSheets(value);
        }
    }

    private static void loadTranslateSheetNames(Node configuration, ExcelDocumentConfig resultConfig) {
        Node translateSheetNames = configuration.selectSingleNode(TRANSLATE_SHEET_NAMES);
        if (translateSheetNames != null) {
            boolean value = Boolean.parseBoolean(translateSheetNames.getText());
            resultConfig.setTranslateSheetNames(value);
        }
    }

    /**
     * Builds one WorksheetConfig per sheet element, in document order, and stores it in the map
     * under its name or number text. A later sheet with the same key replaces an earlier one in
     * the map.
     */
    @SuppressWarnings("rawtypes")
    private static void loadWorksheetConfiguration(Node configuration, ExcelDocumentConfig resultConfig) {
        List sheets = configuration.selectNodes(SHEETS_XPATH);
        Iterator sheetIterator = sheets.iterator();
        while (sheetIterator.hasNext()) {
            Node sheet = (Node) sheetIterator.next();
            Node name = null;
            Node number = null;
            Node rowEndNumber = null;
            Node rowFromNumber = sheet.selectSingleNode(ROW_FROM_NUMBER);
            // rowFromNumber is required: a sheet without it fails on getText or on parseInt.
            int fromRow = Integer.parseInt(rowFromNumber.getText());
            // A child element takes precedence over an attribute of the same meaning. The number
            // is looked up before the name, so a sheet that has both is keyed by number.
            number = sheet.selectSingleNode(NUMBER);
            if (number == null) {
                number = sheet.selectSingleNode(NUMBER_ATTRIBUTE);
            }
            WorksheetConfig worksheetConfig;
            if (number == null) {
                name = sheet.selectSingleNode(NAME_ATTRIBUTE);
                if (name == null) {
                    name = sheet.selectSingleNode(NAME);
                }
                // Name lookup tries the attribute first, then the child element; the reverse of
                // the order used for number.
                worksheetConfig = new WorksheetConfig(name.getText(), fromRow, 0);
            } else {
                // Any sheet identified by number switches the whole config to keying by number.
                resultConfig.setWorksheetConfigByName(false);
                int worksheetIndex = Integer.parseInt(number.getText());
                worksheetConfig = new WorksheetConfig(worksheetIndex, fromRow, 0);
            }

            // Optional end row. When absent, toRow keeps the value set by the WorksheetConfig
            // constructor.
            rowEndNumber = sheet.selectSingleNode(ROW_END_NUMBER);
            if (rowEndNumber != null) {
                worksheetConfig.setToRow(Integer.parseInt(rowEndNumber.getText()));
            }

            loadRowConfiguration(sheet, worksheetConfig);
            loadColumnConfiguration(sheet, worksheetConfig);

            // The key is the raw text of the name or number node. For example, a sheet with number
            // "2" is stored under the string "2".
            if (resultConfig.isWorksheetConfigByName()) {
                resultConfig.getWorksheetConfigMap().put(name.getText(), worksheetConfig);
            } else {
                resultConfig.getWorksheetConfigMap().put(number.getText(), worksheetConfig);
            }
        }
    }

    /**
     * A non-blank path is used only if the file exists; the content string is not tried in that
     * case. Content is parsed only when the path is blank, and that branch sets the TXLF flag.
     */
    private static Document parseXmlConfiguration(String file, String content) throws DocumentException {
        Document resultDocument = null;
        if (StringUtils.isNotBlank(file)) {
            File xmlFile = new File(file);
            if (xmlFile.exists()) {
                SAXReader reader = createReader();
                resultDocument = reader.read(xmlFile);
            }
        } else if (StringUtils.isNotBlank(content)) {
            SAXReader reader = createReader();
            resultDocument = reader.read(new StringReader(content));
            // Set after a successful read, so the loaders that follow apply the TXLF defaults for
            // absent elements.
            setConfigurationLoadedFromTxlfFile(true);
        }
        return resultDocument;
    }

    /**
     * Builds a SAXReader with external general entities, external parameter entities and external
     * DTD loading turned off. A parser that does not recognise one of these features throws
     * SAXException, which is rethrown as DocumentException to match the callers' signature.
     */
    private static SAXReader createReader() throws DocumentException {
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            throw new DocumentException(e.getMessage(), e);
        }
        return reader;
    }

    /**
     * Writes the static flag, which is shared by all later calls in the process.
     */
    private static void setConfigurationLoadedFromTxlfFile(boolean configurationLoadedFromTxlfFile) {
        _configurationLoadedFromTxlfFile = configurationLoadedFromTxlfFile;
    }
}
