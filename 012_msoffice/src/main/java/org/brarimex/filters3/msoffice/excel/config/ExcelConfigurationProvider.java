/*
 * Converts an ExcelDocumentConfig into XML text under a configuration root, and builds an
 * ExcelDocumentConfig back from a configuration file path or from XML text. saveExcelConfig writes
 * the global flags first and then one sheet element per worksheet entry, with its rows and either
 * explicit columns or a compact column-range string. loadExcelConfig creates a short-lived
 * provider instance that holds two flags: whether the XML came from the content string, and
 * whether multilingual output is on. The later loaders read these flags, so the multilingual
 * setting is read first and the worksheets last. Bad numbers surface as NumberFormatException, and
 * failed column checks surface as RuntimeException with localized messages.
 */
package org.brarimex.filters3.msoffice.excel.config;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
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
import org.brarimex.filters3.msoffice.excel.Messages;
import org.brarimex.filters3.msoffice.excel.SoftReturnStrategyType;
import org.brarimex.foundation.locale.Locale;
import org.xml.sax.SAXException;

/**
 * Has only static entry points. The instance exists only inside loadExcelConfig, which creates a
 * fresh one per call, so its two flags never carry over from one load to the next.
 */
public class ExcelConfigurationProvider {

    /**
     * The leading // selects the first configuration element found anywhere in the document, not
     * only at the root. The relative paths below are then evaluated against that node.
     */
    private static final String CONFIGURATION_XPATH = "//configuration";

    private static final String CONFIGURATION_ELEMENT = "configuration";

    /**
     * Relative to the configuration node, so only sheet elements nested under a sheets element are
     * found.
     */
    private static final String SHEETS_XPATH = "sheets/sheet";

    private static final String SHEETS_ELEMENT = "sheets";

    private static final String SHEET = "sheet";

    private static final String ROW_FROM_NUMBER = "rowFromNumber";

    /**
     * The attribute form is only a fallback for sheets without a number child element.
     * saveExcelConfig always writes the element form.
     */
    private static final String NUMBER_ATTRIBUTE = "@number";

    private static final String NUMBER = "number";

    private static final String NAME_ATTRIBUTE = "@name";

    private static final String NAME = "name";

    private static final String CUSTOM_ATTRIBUTE_ROW = "customAttributeRow";

    private static final String COLUMNS_XPATH = "columns/column";

    private static final String COLUMNS_ELEMENT = "columns";

    private static final String COLUMN = "column";

    private static final String SOURCE_COLUMN = "sourceColumn";

    private static final String TARGET_COLUMN = "targetColumn";

    private static final String TARGET_LANGUAGE = "target-language";

    private static final String NUMBER_REGEXP = "numberRegexp";

    private static final String TRANSLATE_HIDDEN_SHEETS = "translate_hidden_sheets";

    private static final String EXTRACT_HEADER_AND_FOOTER = "extract_header_and_footer";

    private static final String NUMBER_EXTRACTION = "number_extraction";

    private static final String NUMBER_EXTRACTION_ON_TEXT_CELLS = "number_extraction_on_text_cells";

    private static final String TRANSLATE_DATA_VALIDATION_COMMENTS = "translate_data_validation_comments";

    private static final String TRANSLATE_FORMULA_CELLS = "translate_formula_cells";

    private static final String TRANSLATE_HIDDEN_CELLS = "translate_hidden_cells";

    private static final String GENERATE_MULTILINGUAL_TARGET = "generate_multilingual_target";

    private static final String REGEXP = "regexp";

    private static final String TRANSLATE_SHEET_NAMES = "translate_sheet_names";

    /**
     * Put on the sheets element so that XML consumers keep the whitespace inside sheet names and
     * index text as written.
     */
    private static final String XML_SPACE_ATTRIBUTE = "xml:space";

    private static final String XML_SPACE_VALUE = "preserve";

    /**
     * Read only when a sheet has no column elements at all.
     */
    private static final String COLUMN_RANGES_XPATH = "columns/sourceColumnRange";

    private static final String SOURCE_COLUMN_RANGE = "sourceColumnRange";

    /**
     * Separates range entries, for example "1-3;5".
     */
    private static final String RANGES_SEPARATOR = ";";

    /**
     * Splits one entry into start and end, for example "1-3" into 1 and 3.
     */
    private static final String RANGE_SEPARATOR = "-";

    // the largest number of columns a worksheet can hold
    private static final int MAX_COLUMN_COUNT = 16384;

    private static final String TRANSLATE_CELL_COMMENTS = "translate_cell_comments";

    private static final String TRANSLATE_DROP_DOWN_LISTS = "translate_drop_down_lists";

    private static final String ROW_END_NUMBER = "rowEndNumber";

    private static final String LENGTH_RESTRICTION_COLUMN = "lengthRestrictionColumn";

    private static final String CUSTOM_ATTRIBUTE_COLUMN = "customAttributeColumn";

    private static final String EXTRACT_CELL_ORDER_BY_COLUMN = "extract_cell_order_by_column";

    private static final String EXTRACT_SOFT_RETURN_STRATEGY = "extract_soft_return_strategy";

    private static final String ROWS_ELEMENT = "rows";

    private static final String SOURCE_ROW = "sourceRow";

    private static final String TARGET_ROW = "targetRow";

    private static final String ROW = "row";

    private static final String ROWS_XPATH = "rows/row";

    private static final String EXTRACT_SHAPES_CONTENT = "extract_shapes_content";

    private static final String EXTRACT_CHARTS_CONTENT = "extract_charts_content";

    /**
     * Set only when the XML was parsed from the content string rather than from a file. When an
     * element is missing, this decides whether several loaders write an explicit default or leave
     * the config's own default.
     */
    private boolean _configurationLoadedFromTxlfFile = false;

    /**
     * Copied from generate_multilingual_target during loading. Column parsing reads it, so it must
     * be set before loadWorksheetConfiguration runs.
     */
    private boolean _multilingual = false;

    private ExcelConfigurationProvider() {
    }

    /**
     * Serializes every boolean flag unconditionally, so a saved document always states them
     * explicitly. The two regular expressions, the sheets element and the per-sheet optional parts
     * are written only when present or configured, so a reload leaves those unset. The result is
     * the dom4j XML string of the whole document, declaration included.
     */
    public static String saveExcelConfig(ExcelDocumentConfig excelConfig) {
        Document xmlDocument = DocumentHelper.createDocument();
        Element configuration = xmlDocument.addElement(CONFIGURATION_ELEMENT);

        boolean generateMultilingualTarget = excelConfig.isGenerateMultilingualTarget();
        // The local is reused below to choose between per-language target columns and a single
        // target column.
        configuration.addElement(GENERATE_MULTILINGUAL_TARGET).addText(String.valueOf(generateMultilingualTarget));
        // Written as the strategy's value string, which loadExtractSoftReturnStrategy maps back
        // through SoftReturnStrategyType.getType.
        configuration.addElement(EXTRACT_SOFT_RETURN_STRATEGY).addText(excelConfig.getSoftReturnStrategyType().value());

        Pattern regex = excelConfig.getRegex();
        // A blank pattern is skipped, so a reload does not add an empty regex. loadRegexp would
        // ignore an empty one in any case.
        if (regex != null && StringUtils.isNotBlank(regex.pattern())) {
            configuration.addElement(REGEXP).addText(regex.pattern());
        }

        String numberRegexp = excelConfig.getNumberRegexp();
        if (StringUtils.isNotBlank(numberRegexp)) {
            configuration.addElement(NUMBER_REGEXP).addText(numberRegexp);
        }

        configuration.addElement(NUMBER_EXTRACTION).addText(String.valueOf(excelConfig.numberExtraction()));
        configuration.addElement(NUMBER_EXTRACTION_ON_TEXT_CELLS)
                .addText(String.valueOf(excelConfig.numberExtractionOnTextCells()));
        configuration.addElement(EXTRACT_CELL_ORDER_BY_COLUMN)
                .addText(Boolean.toString(excelConfig.extractCellOrderByColumn()));
        configuration.addElement(TRANSLATE_SHEET_NAMES).addText(String.valueOf(excelConfig.translateSheetNames()));
        configuration.addElement(TRANSLATE_HIDDEN_SHEETS).addText(String.valueOf(excelConfig.translateHiddenSheets()));
        configuration.addElement(EXTRACT_HEADER_AND_FOOTER)
                .addText(String.valueOf(excelConfig.extractHeaderAndFooter()));
        configuration.addElement(TRANSLATE_HIDDEN_CELLS).addText(String.valueOf(excelConfig.translateHiddenCells()));
        configuration.addElement(TRANSLATE_FORMULA_CELLS).addText(String.valueOf(excelConfig.translateFormulaCells()));
        configuration.addElement(TRANSLATE_CELL_COMMENTS).addText(String.valueOf(excelConfig.translateCellComments()));
        configuration.addElement(TRANSLATE_DATA_VALIDATION_COMMENTS)
                .addText(String.valueOf(excelConfig.translateDataValidationComments()));
        configuration.addElement(TRANSLATE_DROP_DOWN_LISTS)
                .addText(String.valueOf(excelConfig.translateDropDownLists()));
        configuration.addElement(EXTRACT_CHARTS_CONTENT).addText(String.valueOf(excelConfig.extractChartsContent()));
        configuration.addElement(EXTRACT_SHAPES_CONTENT).addText(String.valueOf(excelConfig.extractShapesContent()));

        // With no worksheet entries, no sheets element is written. Loading then finds no sheet
        // nodes and leaves the worksheet map empty.
        if (!excelConfig.getWorksheetConfigMap().isEmpty()) {
            Element sheets = configuration.addElement(SHEETS_ELEMENT).addAttribute(XML_SPACE_ATTRIBUTE,
                    XML_SPACE_VALUE);
            for (String sheet : excelConfig.getWorksheetConfigMap().keySet()) {
                WorksheetConfig worksheetConfig = excelConfig.getWorksheetConfigMap().get(sheet);
                Element sheetElement = sheets.addElement(SHEET);

                // The same map key is written either as a name or as a number, depending on the
                // config-wide mode. The loader takes whichever of the two it finds.
                if (excelConfig.isWorksheetConfigByName()) {
                    sheetElement.addElement(NAME).addText(sheet);
                } else {
                    sheetElement.addElement(NUMBER).addText(sheet);
                }

                // Row bounds are written only when configured, so an unset bound stays unset after
                // a round trip rather than becoming a concrete number.
                if (worksheetConfig.isRowFromNumberConfigured()) {
                    sheetElement.addElement(ROW_FROM_NUMBER)
                            .addText(Integer.toString(worksheetConfig.fromRow()));
                }

                if (worksheetConfig.isRowEndNumberConfigured()) {
                    sheetElement.addElement(ROW_END_NUMBER).addText(Integer.toString(worksheetConfig.toRow()));
                }

                if (worksheetConfig.isCustomAttributeRowConfigured()) {
                    // Produces, for example, <customAttributeRow name="x">3</customAttributeRow>.
                    // The attribute carries the name and the text carries the index.
                    sheetElement.addElement(CUSTOM_ATTRIBUTE_ROW)
                            .addAttribute(NAME, worksheetConfig.getCustomAttributeRow()
                                    .getAttributeName())
                            .addText(String.valueOf(worksheetConfig.getCustomAttributeRow().getAttributeIndex()));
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
                    // In range mode the original range string is written back verbatim. For
                    // example, "1-3;5" stays compact even though loading expanded it into four
                    // ColumnConfig entries.
                    if (worksheetConfig.isColumnsConfiguredByRange()) {
                        Element columnRange = columns.addElement(SOURCE_COLUMN_RANGE);
                        columnRange.addText(worksheetConfig.getColumnRange());
                    } else {
                        for (ColumnConfig columnConfig : worksheetConfig.getColumns()) {
                            Element column = columns.addElement(COLUMN);
                            column.addElement(SOURCE_COLUMN).addText(Integer.toString(columnConfig.getSourceColumn()));
                            // In multilingual mode each target gets its own targetColumn carrying
                            // a target-language attribute. Otherwise a single plain targetColumn
                            // holds getTargetColumn.
                            if (generateMultilingualTarget) {
                                columnConfig.getTargetColumns().forEach(targetColumn -> column
                                        .addElement(TARGET_COLUMN)
                                        .addAttribute(TARGET_LANGUAGE, targetColumn.getTargetLocale())
                                        .addText(Integer.toString(targetColumn.getTargetIndex())));
                            } else {
                                column.addElement(TARGET_COLUMN)
                                        .addText(Integer.toString(columnConfig.getTargetColumn()));
                            }
                            if (columnConfig.isLengthRestrictionColumnConfigured()) {
                                column.addElement(LENGTH_RESTRICTION_COLUMN)
                                        .addText(Integer.toString(columnConfig.getLengthRestrictionColumn()));
                            }
                            // Each custom attribute column becomes its own element, with the name
                            // in an attribute and the index as text, matching what
                            // loadColumnConfiguration reads back.
                            if (columnConfig.isAnyCustomAttributeColumnConfigured()) {
                                columnConfig.getCustomAttributeColumns()
                                        .forEach(customAttribute -> column
                                                .addElement(CUSTOM_ATTRIBUTE_COLUMN)
                                                .addAttribute(NAME,
                                                        customAttribute.getAttributeName())
                                                .addText(String.valueOf(customAttribute.getAttributeIndex())));
                            }
                        }
                    }
                }
            }
        }

        return xmlDocument.asXML();
    }

    /**
     * A non-blank file path takes precedence over fileContent. When both are blank, or the file
     * does not exist, a default ExcelDocumentConfig is returned. XML that cannot be parsed becomes
     * a RuntimeException wrapping the DocumentException. The loaders are called in a fixed order,
     * because the multilingual flag and the content-string flag steer the steps after them.
     */
    @SuppressWarnings("unchecked")
    public static ExcelDocumentConfig loadExcelConfig(String file, String fileContent) {

        ExcelConfigurationProvider configProvider = new ExcelConfigurationProvider();
        ExcelDocumentConfig resultConfig = new ExcelDocumentConfig();
        // Returns early without parsing, so the caller gets only the constructor's defaults.
        if (isConfigEmpty(file, fileContent)) {
            return resultConfig;
        }
        try {
            Document xmlDocument = configProvider.parseXmlConfiguration(file, fileContent);

            // Null comes back when a file path was given but the file does not exist. fileContent
            // is not used as a fallback in that case.
            if (xmlDocument == null) {
                return resultConfig;
            }

            Node configuration = xmlDocument.selectSingleNode(CONFIGURATION_XPATH);
            // Has to come first: it sets the multilingual flag, which the branch below and column
            // parsing both depend on.
            configProvider.loadGenerateMultilingualTarget(configuration, resultConfig);

            // Reads the content-string flag that parseXmlConfiguration set. When the element is
            // missing, that flag decides whether TAG is applied.
            configProvider.loadExtractSoftReturnStrategy(configuration, resultConfig);
            loadRegexp(configuration, resultConfig);
            loadNumberRegexp(configuration, resultConfig);
            loadNumberExtraction(configuration, resultConfig);
            loadNumberExtractionOnTextCells(configuration, resultConfig);
            configProvider.loadExtractCellOrderByColumn(configuration, resultConfig);

            // In multilingual mode these ten options are forced off, whatever the XML says about
            // them.
            if (configProvider.isMultilingual()) {
                resultConfig.setTranslateSheetNames(false);
                resultConfig.setTranslateHiddenSheets(false);
                resultConfig.setExtractHeaderAndFooter(false);
                resultConfig.setTranslateHiddenCells(false);
                resultConfig.setTranslateFormulaCells(false);
                resultConfig.setTranslateCellComments(false);
                resultConfig.setTranslateDataValidationComments(false);
                resultConfig.setTranslateDropDownLists(false);
                resultConfig.setExtractChartsContent(false);
                resultConfig.setExtractShapesContent(false);
            } else {
                loadTranslateSheetNames(configuration, resultConfig);
                loadTranslateHiddenSheets(configuration, resultConfig);
                loadExtractHeaderAndFooter(configuration, resultConfig);
                loadTranslateHiddenCells(configuration, resultConfig);
                loadTranslateFormulaCells(configuration, resultConfig);
                configProvider.loadTranslateCellComments(configuration, resultConfig);
                configProvider.loadTranslateDataValidationComments(configuration, resultConfig);
                configProvider.loadTranslateDropDownLists(configuration, resultConfig);
                loadExtractChartsContent(configuration, resultConfig);
                loadExtractShapesContent(configuration, resultConfig);
            }

            // Runs last, so column parsing sees the final multilingual setting.
            configProvider.loadWorksheetConfiguration(configuration, resultConfig);
        } catch (DocumentException e) {
            throw new RuntimeException(e);
        }
        return resultConfig;
    }

    /**
     * True only when both inputs are blank. A single non-blank value is enough to attempt parsing.
     */
    private static boolean isConfigEmpty(String file, String fileContent) {
        return StringUtils.isBlank(file) && StringUtils.isBlank(fileContent);
    }

    /**
     * Only the content-string path marks the provider as loaded from TXLF. A file read leaves the
     * flag false, so missing elements keep the config defaults.
     */
    private Document parseXmlConfiguration(String file, String content) throws DocumentException {
        Document resultDocument = null;
        if (StringUtils.isNotBlank(file)) {
            File xmlFile = new File(file);
            if (xmlFile.exists()) {
                SAXReader reader = createReader();
                resultDocument = reader.read(xmlFile);
            }
        } else if (StringUtils.isNotBlank(content)) {
            resultDocument = createReader().read(new StringReader(content));
            // Set after a successful read. If the read throws, the exception leaves
            // loadExcelConfig before any flag matters.
            setConfigurationLoadedFromTxlfFile(true);
        }
        return resultDocument;
    }

    /**
     * Both readers come from here, so the path and content inputs parse with the same entity
     * settings. A SAXException from setFeature is rewrapped so that callers handle only
     * DocumentException.
     */
    private static SAXReader createReader() throws DocumentException {
        SAXReader reader = new SAXReader();
        try {
            // external entities are never resolved
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            throw new DocumentException(e);
        }
        return reader;
    }

    /**
     * When the element is missing, the config and the multilingual flag are left untouched and
     * false is returned. Boolean.parseBoolean accepts "true" in any letter case and treats every
     * other text, such as "yes", as false.
     */
    private boolean loadGenerateMultilingualTarget(Node configuration, ExcelDocumentConfig resultConfig) {
        Node generateMultilingualTarget = configuration.selectSingleNode(GENERATE_MULTILINGUAL_TARGET);
        boolean value = false;
        if (generateMultilingualTarget != null) {
            value = Boolean.parseBoolean(generateMultilingualTarget.getText());

            resultConfig.setGenerateMultilingualTarget(value);
            setMultilingual(value);
        }

        return value;
    }

    /**
     * Works three ways. If the element is present, its text is mapped through getType. If it is
     * absent and the XML came from the content string, TAG is applied. If it is absent and the XML
     * came from a file, the config's existing strategy stays.
     */
    private void loadExtractSoftReturnStrategy(Node configuration, ExcelDocumentConfig resultConfig) {
        Node extractsoftReturnStrategy = configuration.selectSingleNode(EXTRACT_SOFT_RETURN_STRATEGY);
        SoftReturnStrategyType value;
        if (extractsoftReturnStrategy != null) {
            value = SoftReturnStrategyType.getType(extractsoftReturnStrategy.getText());
            resultConfig.setSoftReturnStrategyType(value);
        } else if (isConfigurationLoadedFromTxlfFile()) {
            resultConfig.setSoftReturnStrategyType(SoftReturnStrategyType.TAG);
        }
    }

    /**
     * Only a non-empty pattern is added. An element that is present but empty changes nothing.
     */
    private static void loadRegexp(Node configuration, ExcelDocumentConfig resultConfig) {
        Node regexp = configuration.selectSingleNode(REGEXP);
        // load regexp patterns
        if (regexp != null) {
            String regex = regexp.getText();
            if (StringUtils.isNotEmpty(regex)) {
                resultConfig.addRegex(regex);
            }
        }
    }

    /**
     * Unlike the other loaders, a missing element explicitly sets null, replacing any default. A
     * present but empty element stores an empty string, not null.
     */
    private static void loadNumberRegexp(Node configuration, ExcelDocumentConfig resultConfig) {
        Node numberRegexp = configuration.selectSingleNode(NUMBER_REGEXP);
        // load number regexp patterns
        if (numberRegexp != null) {
            String regex = numberRegexp.getText();
            resultConfig.setNumberRegexp(regex);
        } else {
            resultConfig.setNumberRegexp(null);
        }
    }

    /**
     * As with the flag loaders below, a missing element leaves the config's default in place.
     */
    private static void loadNumberExtraction(Node configuration, ExcelDocumentConfig resultConfig) {
        Node numberExtraction = configuration.selectSingleNode(NUMBER_EXTRACTION);
        if (numberExtraction != null) {
            boolean value = Boolean.parseBoolean(numberExtraction.getText());
            resultConfig.setNumberExtraction(value);
        }
    }

    /**
     * A missing element keeps the default, and the same holds for a file or a content string.
     */
    private static void loadNumberExtractionOnTextCells(Node configuration, ExcelDocumentConfig resultConfig) {
        Node numberExtractionOnTextCells = configuration.selectSingleNode(NUMBER_EXTRACTION_ON_TEXT_CELLS);
        if (numberExtractionOnTextCells != null) {
            boolean value = Boolean.parseBoolean(numberExtractionOnTextCells.getText());
            resultConfig.setNumberExtractionOnTextCells(value);
        }
    }

    /**
     * Follows the same three-way pattern as the soft-return strategy: the XML value if present,
     * false for content-string XML without the element, and otherwise the existing default.
     */
    private void loadExtractCellOrderByColumn(Node configuration, ExcelDocumentConfig resultConfig) {
        Node extractCellOrderByColumn = configuration.selectSingleNode(EXTRACT_CELL_ORDER_BY_COLUMN);
        if (extractCellOrderByColumn != null) {
            boolean value = Boolean.parseBoolean(extractCellOrderByColumn.getText());
            resultConfig.setExtractCellOrderByColumn(value);
        } else if (isConfigurationLoadedFromTxlfFile()) {
            // TXLF configurations without this element use FALSE
            resultConfig.setExtractCellOrderByColumn(false);
        }
    }

    /**
     * Skipped in multilingual mode, where loadExcelConfig forces this option to false instead.
     */
    private static void loadTranslateSheetNames(Node configuration, ExcelDocumentConfig resultConfig) {
        Node translateSheetNames = configuration.selectSingleNode(TRANSLATE_SHEET_NAMES);
        if (translateSheetNames != null) {
            boolean value = Boolean.parseBoolean(translateSheetNames.getText());
            resultConfig.setTranslateSheetNames(value);
        }
    }

    /**
     * Skipped in multilingual mode. A missing element keeps the default.
     */
    private static void loadTranslateHiddenSheets(Node configuration, ExcelDocumentConfig resultConfig) {
        Node translateHiddenSheets = configuration.selectSingleNode(TRANSLATE_HIDDEN_SHEETS);
        if (translateHiddenSheets != null) {
            boolean value = Boolean.parseBoolean(translateHiddenSheets.getText());
            resultConfig.setTranslateHiddenSheets(value);
        }
    }

    /**
     * Skipped in multilingual mode. A missing element keeps the default.
     */
    private static void loadExtractHeaderAndFooter(Node configuration, ExcelDocumentConfig resultConfig) {
        Node extractHeaderAndFooter = configuration.selectSingleNode(EXTRACT_HEADER_AND_FOOTER);
        if (extractHeaderAndFooter != null) {
            boolean value = Boolean.parseBoolean(extractHeaderAndFooter.getText());
            resultConfig.setExtractHeaderAndFooter(value);
        }
    }

    /**
     * Skipped in multilingual mode. A missing element keeps the default.
     */
    private static void loadTranslateHiddenCells(Node configuration, ExcelDocumentConfig resultConfig) {
        Node translateHiddenCells = configuration.selectSingleNode(TRANSLATE_HIDDEN_CELLS);
        if (translateHiddenCells != null) {
            boolean value = Boolean.parseBoolean(translateHiddenCells.getText());
            resultConfig.setTranslateHiddenCells(value);
        }
    }

    /**
     * Skipped in multilingual mode. A missing element keeps the default.
     */
    private static void loadTranslateFormulaCells(Node configuration, ExcelDocumentConfig resultConfig) {
        Node translateFormulaCells = configuration.selectSingleNode(TRANSLATE_FORMULA_CELLS);
        if (translateFormulaCells != null) {
            boolean value = Boolean.parseBoolean(translateFormulaCells.getText());
            resultConfig.setTranslateFormulaCells(value);
        }
    }

    /**
     * Instance method because the fallback reads the content-string flag. Unlike the similar
     * loaders, its fallback value is true.
     */
    private void loadTranslateCellComments(Node configuration, ExcelDocumentConfig resultConfig) {
        Node translateCellComments = configuration.selectSingleNode(TRANSLATE_CELL_COMMENTS);
        if (translateCellComments != null) {
            boolean value = Boolean.parseBoolean(translateCellComments.getText());
            resultConfig.setTranslateCellComments(value);
        } else if (isConfigurationLoadedFromTxlfFile()) {
            // TXLF configurations without this element use TRUE
            resultConfig.setTranslateCellComments(true);
        }
    }

    /**
     * Instance method because the fallback depends on where the XML came from.
     */
    private void loadTranslateDataValidationComments(Node configuration, ExcelDocumentConfig resultConfig) {
        Node translateDataValidationComments = configuration.selectSingleNode(TRANSLATE_DATA_VALIDATION_COMMENTS);
        if (translateDataValidationComments != null) {
            boolean value = Boolean.parseBoolean(translateDataValidationComments.getText());
            resultConfig.setTranslateDataValidationComments(value);
        } else if (isConfigurationLoadedFromTxlfFile()) {
            // TXLF configurations without this element use FALSE
            resultConfig.setTranslateDataValidationComments(false);
        }
    }

    /**
     * Instance method because the fallback depends on where the XML came from.
     */
    private void loadTranslateDropDownLists(Node configuration, ExcelDocumentConfig resultConfig) {
        Node translateDropDownLists = configuration.selectSingleNode(TRANSLATE_DROP_DOWN_LISTS);
        if (translateDropDownLists != null) {
            boolean value = Boolean.parseBoolean(translateDropDownLists.getText());
            resultConfig.setTranslateDropDownLists(value);
        } else if (isConfigurationLoadedFromTxlfFile()) {
            // TXLF configurations without this element use FALSE
            resultConfig.setTranslateDropDownLists(false);
        }
    }

    /**
     * Skipped in multilingual mode. Unlike the three loaders above, it has no content-string
     * fallback.
     */
    private static void loadExtractChartsContent(Node configuration, ExcelDocumentConfig resultConfig) {
        Node extractChartsContent = configuration.selectSingleNode(EXTRACT_CHARTS_CONTENT);
        if (extractChartsContent != null) {
            boolean value = Boolean.parseBoolean(extractChartsContent.getText());
            resultConfig.setExtractChartsContent(value);
        }
    }

    /**
     * Skipped in multilingual mode. It has no content-string fallback.
     */
    private static void loadExtractShapesContent(Node configuration, ExcelDocumentConfig resultConfig) {
        Node extractShapesContent = configuration.selectSingleNode(EXTRACT_SHAPES_CONTENT);
        if (extractShapesContent != null) {
            boolean value = Boolean.parseBoolean(extractShapesContent.getText());
            resultConfig.setExtractShapesContent(value);
        }
    }

    /**
     * Builds one WorksheetConfig per sheet element and stores it in the config's map, keyed by
     * name or by number. A sheet is identified by number when either the number element or the
     * number attribute exists, and otherwise by name. After identification, the row end, the
     * custom attribute row, the rows and the columns are added in that order.
     */
    private void loadWorksheetConfiguration(Node configuration, ExcelDocumentConfig resultConfig) {
        List<Node> sheets = configuration.selectNodes(SHEETS_XPATH);

        for (Node sheet : sheets) {
            Node name = null;
            WorksheetConfig worksheetConfig = null;
            Integer internalSheetNumber;
            Integer fromRow = null;
            Node rowFromNumber = sheet.selectSingleNode(ROW_FROM_NUMBER);
            if (rowFromNumber != null) {
                // Stays null when absent, so WorksheetConfig receives no starting row. Non-numeric
                // text throws NumberFormatException.
                fromRow = Integer.parseInt(rowFromNumber.getText());
            }
            // For numbers the child element is checked before the attribute. For names, below, the
            // attribute is checked before the child element.
            Node number = sheet.selectSingleNode(NUMBER);
            // fall back to the number attribute
            if (number == null) {
                number = sheet.selectSingleNode(NUMBER_ATTRIBUTE);
            }

            if (number == null) {
                name = sheet.selectSingleNode(NAME_ATTRIBUTE);
                if (name == null) {
                    name = sheet.selectSingleNode(NAME);
                }
                // Every sheet is built with internal sheet number 0 here.
                internalSheetNumber = 0;
                worksheetConfig = new WorksheetConfig(name.getText(), fromRow, internalSheetNumber);
            } else {
                // A single numbered sheet switches the whole config to number mode. The mode
                // affects how later sheets are keyed and how saveExcelConfig writes every key.
                resultConfig.setWorksheetConfigByName(false);
                int worksheetIndex = Integer.parseInt(number.getText());
                internalSheetNumber = 0;
                worksheetConfig = new WorksheetConfig(worksheetIndex, fromRow, internalSheetNumber);
            }

            Node rowEndNumber = sheet.selectSingleNode(ROW_END_NUMBER);
            if (rowEndNumber != null) {
                worksheetConfig.setToRow(Integer.parseInt(rowEndNumber.getText()));
            }

            // Cast to Element because the attribute name is read from it, as in
            // <customAttributeRow name="x">3</customAttributeRow>.
            Element customAttributeRow = (Element) sheet.selectSingleNode(CUSTOM_ATTRIBUTE_ROW);
            if (customAttributeRow != null) {
                Integer rowIndex = Integer.parseInt(customAttributeRow.getText());
                worksheetConfig.setCustomAttributeRow(customAttributeRow.attributeValue(NAME),
                        rowIndex);
            }

            loadRowConfiguration(sheet, worksheetConfig);

            loadColumnConfiguration(sheet, worksheetConfig);

            // The key follows the config-wide mode as it stands when this sheet is processed, not
            // the way this particular sheet was identified.
            resultConfig.getWorksheetConfigMap().put(
                    resultConfig.isWorksheetConfigByName() ? name.getText() : number.getText(), worksheetConfig);
        }
    }

    /**
     * Adds one RowConfig per rows/row element, in document order. Each row is read as a source row
     * number and a target row number, both parsed as integers.
     */
    @SuppressWarnings("unchecked")
    private static void loadRowConfiguration(Node sheet, WorksheetConfig worksheetConfig) {

        List<Node> rows = sheet.selectNodes(ROWS_XPATH);

        if (!rows.isEmpty()) {
            for (Node row : rows) {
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
     * Explicit column elements take precedence. A sourceColumnRange is consulted only when a sheet
     * has no column elements at all, and it is rejected in multilingual mode. A range yields plain
     * source-only ColumnConfig entries, while explicit columns carry targets, a length-restriction
     * column and custom attribute columns.
     */
    @SuppressWarnings("unchecked")
    private void loadColumnConfiguration(Node sheet, WorksheetConfig worksheetConfig) {
        List<Node> columns = sheet.selectNodes(COLUMNS_XPATH);
        if (columns.isEmpty()) {
            if (isMultilingual()) {
                // A range yields only source indices. It cannot express the per-language target
                // columns that multilingual output requires.
                throw new RuntimeException(Messages.getString("ExcelConfigurationProvider.0"));
            }
            // no column elements, look for a column range definition
            Node sourceColumnRange = sheet.selectSingleNode(COLUMN_RANGES_XPATH);
            if (sourceColumnRange != null) {
                // The raw string is kept alongside the expanded columns so that saveExcelConfig
                // can write the range back unchanged.
                worksheetConfig.setColumnsConfiguredByRange(true);
                String columnRangeContent = sourceColumnRange.getText();
                worksheetConfig.setColumnRange(columnRangeContent);
                // StringTokenizer drops empty tokens, so "1-3;;5" is read the same as "1-3;5".
                // That gives the entries "1-3" and "5".
                StringTokenizer columnRanges = new StringTokenizer(columnRangeContent, RANGES_SEPARATOR);
                while (columnRanges.hasMoreElements()) {
                    String columnRange = columnRanges.nextToken();
                    StringTokenizer columnIndices = new StringTokenizer(columnRange, RANGE_SEPARATOR);
                    // Only an entry with exactly two parts is treated as a range. Any other entry
                    // is parsed whole, so "1-2-3" fails with NumberFormatException.
                    if (columnIndices.countTokens() == 2) {
                        int start = Integer.parseInt(columnIndices.nextToken());
                        int end = Integer.parseInt(columnIndices.nextToken());
                        // Rejects an end above 16384 or a span of 16384 or more. "1-16384" passes
                        // with a span of 16383, and "0-16384" fails. The long cast keeps the
                        // subtraction from wrapping: with start -2147483648 and end 0, int
                        // arithmetic gives -2147483648 and would pass, while long arithmetic gives
                        // 2147483648 and fails.
                        if (end > MAX_COLUMN_COUNT || (long) end - start >= MAX_COLUMN_COUNT) {
                            throw new IllegalArgumentException("Column range exceeds the worksheet column count: "
                                    + columnRange);
                        }
                        // Both ends are inclusive, so "1-3" adds columns 1, 2 and 3. When start is
                        // greater than end, as in "5-3", nothing is added.
                        for (int i = start; i <= end; i++) {
                            ColumnConfig cc = new ColumnConfig(i);
                            worksheetConfig.addColumnConfig(cc);
                        }
                    } else {
                        ColumnConfig cc = new ColumnConfig(Integer.parseInt(columnRange));
                        worksheetConfig.addColumnConfig(cc);
                    }
                }
            }
        } else {
            // Each column element becomes a validated ColumnConfig. An optional
            // lengthRestrictionColumn and any number of customAttributeColumn children are added
            // to it.
            for (Node column : columns) {
                ColumnConfig columnConfig = createColumnConfig(column);

                Node lengthRestrictionColumn = column.selectSingleNode(LENGTH_RESTRICTION_COLUMN);
                if (lengthRestrictionColumn != null) {
                    columnConfig.setLengthRestrictionColumn(Integer.parseInt(lengthRestrictionColumn.getText()));
                }

                List<Node> customAttributeColumns = column.selectNodes(CUSTOM_ATTRIBUTE_COLUMN);
                for (Node customAttributeNode : customAttributeColumns) {
                    Element customAttributeColumn = (Element) customAttributeNode;
                    Integer columnIndex = Integer.parseInt(customAttributeColumn.getText());
                    columnConfig.addCustomAttributeColumn(customAttributeColumn.attributeValue(NAME), columnIndex);
                }

                worksheetConfig.addColumnConfig(columnConfig);
            }
        }
    }

    /**
     * Chooses between two forms. The list form is used in multilingual mode, or when there is no
     * targetColumn, and it validates each target. The single-target form is used otherwise, and
     * more than one targetColumn is an error there.
     */
    private ColumnConfig createColumnConfig(Node column) {
        ColumnConfig columnConfig;

        Node sourceColumn = column.selectSingleNode(SOURCE_COLUMN);
        int sourceIndex = Integer.parseInt(sourceColumn.getText());

        List<Node> targetColumnsElements = column.selectNodes(TARGET_COLUMN);

        // A non-multilingual column with no targetColumn also takes this path and ends up with an
        // empty target list.
        if (isMultilingual() || targetColumnsElements.isEmpty()) {
            List<TargetColumn> targetColumns = new ArrayList<>();
            for (Node targetColumnObject : targetColumnsElements) {
                Element targetColumnElement = (Element) targetColumnObject;
                String targetLocale = targetColumnElement.attributeValue(TARGET_LANGUAGE);
                int targetIndex = Integer.parseInt(targetColumnElement.getText());

                // Validation runs before the add, so each target is checked only against the
                // targets already accepted for this same column.
                checkTargetColumnValidity(sourceIndex, targetIndex, targetLocale, targetColumns);

                targetColumns.add(new TargetColumn(targetIndex, targetLocale));
            }
            columnConfig = new ColumnConfig(sourceIndex, targetColumns);
        } else {
            if (targetColumnsElements.size() > 1) {
                throw new RuntimeException(Messages.getString("ExcelConfigurationProvider.1"));
            }

            // Exactly one element exists at this point, because the list is neither empty nor
            // larger than one.
            Element targetColumnElement = (Element) targetColumnsElements.get(0);
            int targetIndex = Integer.parseInt(targetColumnElement.getText());

            columnConfig = new ColumnConfig(sourceIndex, targetIndex);
        }
        return columnConfig;
    }

    /**
     * Checks run in a fixed order: target equal to source (message 2), missing or empty locale
     * (message 3), duplicates (messages 2 or 4), and a locale that Locale.makeLocale rejects
     * (message 5, with the cause attached). For example, with source 1, a target at column 1 fails
     * the first check before its locale is looked at.
     */
    private static void checkTargetColumnValidity(int sourceIndex, int targetIndex, String targetLocale,
            List<TargetColumn> targetColumnsList) {
        if (targetIndex == sourceIndex) {
            throw new RuntimeException(Messages.getString("ExcelConfigurationProvider.2"));
        }

        if (targetLocale == null || targetLocale.equals("")) {
            throw new RuntimeException(Messages.getString("ExcelConfigurationProvider.3"));
        }
        checkDuplicity(targetIndex, targetLocale, targetColumnsList);
        try {
            Locale.makeLocale(targetLocale);
        } catch (Exception e) {
            throw new RuntimeException(Messages.getString("ExcelConfigurationProvider.5"), e);
        }
    }

    /**
     * Scans the earlier targets one by one, checking the index before the locale for each. For
     * example, (2,"de") followed by (2,"fr") fails on the index, and (2,"de") followed by (3,"DE")
     * fails on the locale, because locales are compared ignoring case.
     */
    private static void checkDuplicity(int index, String locale, List<TargetColumn> targetColumnsList) {
        for (TargetColumn targetColumn : targetColumnsList) {
            if (index == targetColumn.getTargetIndex()) {
                throw new RuntimeException(Messages.getString("ExcelConfigurationProvider.2"));
            }
            if (locale.equalsIgnoreCase(targetColumn.getTargetLocale())) {
                throw new RuntimeException(Messages.getString("ExcelConfigurationProvider.4"));
            }
        }
    }

    private boolean isConfigurationLoadedFromTxlfFile() {
        return this._configurationLoadedFromTxlfFile;
    }

    /**
     * Reflects only what loadGenerateMultilingualTarget read. It stays false when the element is
     * missing.
     */
    public boolean isMultilingual() {
        return this._multilingual;
    }

    private void setConfigurationLoadedFromTxlfFile(boolean configurationLoadedFromTxlfFile) {
        this._configurationLoadedFromTxlfFile = configurationLoadedFromTxlfFile;
    }

    private void setMultilingual(boolean multilingual) {
        this._multilingual = multilingual;
    }
}
