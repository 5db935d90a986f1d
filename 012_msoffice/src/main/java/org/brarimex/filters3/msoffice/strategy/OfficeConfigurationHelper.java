/*
 * Defines the Office filter options and merges them. It holds the property keys and their
 * localised labels, builds default Commons Configuration objects for Word, PowerPoint and Excel,
 * and builds ordered maps of ConfigurationValueHolder entries that give each option's type, label
 * and default. addConfiguration merges a caller's configuration into a default one: it replaces
 * the values of keys already present and accepts custom font mapping entries only when that
 * mapping is switched on for the file kind FontUtils reports. It then validates the font mapping,
 * initialises CustomFontsMap and sets the character spacing flag on FontAttributes. The file kind,
 * the custom font map and the spacing flag are static state held outside this class, so
 * addConfiguration has to run before any code that reads them. Every factory method here builds a
 * new object on each call.
 */
package org.brarimex.filters3.msoffice.strategy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.extraction.TokenHandlingEnum;
import org.brarimex.filters3.filterservice.ConfigurationTypesEnum;
import org.brarimex.filters3.filterservice.ConfigurationValueHolder;
import org.brarimex.filters3.msoffice.common.CustomFontsMap;
import org.brarimex.filters3.msoffice.common.FontUtils;
import org.brarimex.filters3.msoffice.excel.SoftReturnStrategyType;
import org.brarimex.filters3.msoffice.powerpoint.NotesPagesExtractionOrder;
import org.brarimex.filters3.msoffice.word.FontAttributes;

/**
 * Holds only static members, so nothing is instance state. The effects that outlast a call live in
 * FontUtils, CustomFontsMap and FontAttributes, which addConfiguration updates.
 */
public class OfficeConfigurationHelper {

    /**
     * Each *_KEY string and its relatives below is a property name stored in a Commons
     * Configuration object. addConfiguration compares these names literally, and it checks the
     * prefix of the two custom font mapping keys with startsWith, so renaming one changes which
     * incoming keys are merged.
     */
    public static final String ACCEPT_TRACK_CHANGES_KEY = "word.acceptTrackChanges";

    public static final String CHANGE_TABLES_DIRECTION_KEY = "word.changeTablesDirection";

    /**
     * When FontUtils reports a Word file, checkMappingVeracity rejects a merged configuration in
     * which both this key and WORD_CUSTOM_FONT_MAPPING_KEY read as true. The Word defaults set
     * this one to "true" and the custom one to "false".
     */
    public static final String WORD_DEFAULT_FONT_MAPPING_KEY = "word.defaultFontMapping";

    /**
     * Serves both as a boolean switch and, with a trailing dot, as the prefix of individual
     * mapping entries such as "word.customFontMapping.<name>". addConfiguration gathers those
     * entries into the map passed to CustomFontsMap.initialize.
     */
    public static final String WORD_CUSTOM_FONT_MAPPING_KEY = "word.customFontMapping";

    public static final String REMOVE_EMPTY_AND_HIDDEN_BOOKMARKS_KEY = "word.removeEmptyAndHiddenBookmarks";

    public static final String EXTRACT_TRACK_CHANGES_KEY = "word.extractTrackChanges";

    public static final String EXTRACT_HIDDEN_TEXT_KEY = "word.extractHiddenText";

    public static final String EXTRACT_INDEX_MARKERS_KEY = "word.extractIndexMarkers";

    /**
     * Carries no format prefix and appears in all three default configurations. When the incoming
     * configuration has a non-blank "extraction.tokens.extract" value, addConfiguration overwrites
     * this key with setProperty.
     */
    public static final String NUMBER_EXTRACTION_KEY = "numberExtraction";

    /**
     * The value type depends on the factory. createDefaultPowerPointConfiguration stores a
     * NotesPagesExtractionOrder value string, while the deprecated createDefaultPptxConfiguration
     * and getPPTXConfiguration treat it as the boolean "true".
     */
    public static final String TRANSLATE_NOTES_PAGE = "powerpoint.translateNotesPage";

    public static final String SKIP_HIDDEN_ROWS_AND_COLUMNS = "excel.skipHiddenRowsAndColumns";

    public static final String TRANSLATE_HIDDEN_CELLS = "excel.translateHiddenCells";

    public static final String EXTRACT_SHEET_NAMES = "excel.extractSheetNames";

    public static final String EXTRACT_HEADER_AND_FOOTER = "excel.extractHeaderAndFooter";

    public static final String SKIP_FORMULA_CELLS = "excel.skipFormulaCells";

    public static final String TRANSLATE_FORMULA_CELLS = "excel.translateFormulaCells";

    public static final String EXCEL_DOCUMENT_CONFIG = "excel.documentConfig";

    public static final String NUMBER_EXTRACTION_ON_TEXT_CELLS = "excel.numberExtractionOnTextCells";

    public static final String TRANSLATE_DATA_VALIDATION_COMMENTS = "excel.translateDataValidationComments";

    public static final String TRANSLATE_HIDDEN_SHEETS = "excel.translateHiddenSheets";

    public static final String CHINESE_FONT = "chinese.font";

    public static final String JAPANESE_FONT = "japanese.font";

    public static final String KOREAN_FONT = "korean.font";

    /**
     * The defaults store booleans as the strings "true" and "false". Readers here convert them
     * back with Configuration.getBoolean.
     */
    public static final String TRUE_VALUE = "true";

    public static final String FALSE_VALUE = "false";

    public static final String EXTRACT_SMART_TAGS_KEY = "word.extractSmartTags";

    public static final String TRANSLATE_INCLUDE_TEXT_FIELDS_KEY = "word.translateIncludeTextFields";

    public static final String TRANSLATE_MASTER_SLIDES = "powerpoint.translateMasterSlides";

    public static final String POWERPOINT_EXTRACT_SHAPE_ALTERNATIVE_TEXT_KEY = "powerpoint.extractShapeAltText";

    public static final String POWERPOINT_NORMALIZE_CHARACTER_SPACING_KEY = "powerpoint.normalizeCharacterSpacing";

    /**
     * No default configuration contains this key. makeCompatibil reads it from an incoming
     * configuration and copies its value under TRANSLATE_MASTER_SLIDES.
     */
    public static final String TRANSLATE_MASTER_SLIDES_PPTX = "powerpoint.translateMasterSlidesPptx";

    public static final String TRANSLATE_HIDDEN_SLIDES = "powerpoint.translateHiddenSlides";

    public static final String TRANSLATE_NOTES_MASTER_SLIDES = "powerpoint.translateNotesMasterSlides";

    public static final String EXTRACT_EQUATIONS_KEY = "word.extractEquations";

    public static final String TRANSLATE_SLIDE_CONTENT = "powerpoint.translateSlideContent";

    /**
     * Holds a regular expression for the PowerPoint number extraction option. The same pattern
     * literal is written out separately in the two default configurations and the two option maps.
     */
    public static final String NUMBER_REGEXP = "powerpoint.numberRegexp";

    public static final String EXTRACT_WORD_COMMENTS_KEY = "word.extractComments";

    public static final String EXTRACT_DROP_DOWN_LIST_KEY = "word.extractDropDownList";

    public static final String EXTRACT_CONTENT_CONTROL_DELETE_LOCK_KEY = "word.extractContentControlDeleteLock";

    public static final String EXTRACT_CONTENT_CONTROL_EDIT_LOCK_KEY = "word.extractContentControlEditLock";

    /**
     * checkCharacterSpacingNormalization reads only this Word key to set the static flag on
     * FontAttributes, even though a PowerPoint counterpart key exists below.
     */
    public static final String WORD_NORMALIZE_CHARACTER_SPACING_KEY = "word.normalizeCharacterSpacing";

    public static final String TRANSLATE_CELL_COMMENTS = "excel.translateCellComments";

    public static final String TRANSLATE_EXCEL_DROP_DOWN_LISTS = "excel.translateDropDownLists";

    public static final String EXTRACT_EXCEL_CELLS_IN_COLUMN_ORDER = "excel.extractCellsInColumnOrder";

    public static final String IGNORE_BILINGUAL_STYLES_KEY = "word.ignoreBiLingualStyles";

    public static final String TRANSLATE_DOCUMENT_PROPERTIES_KEY = "word.translateDocumentProperties";

    /**
     * Each sub-key is the parent key plus a dot and a property name. addConfiguration still merges
     * every one of them as an independent key, and the option maps nest them under their parent
     * through setSubOptions.
     */
    public static final String TRANSLATE_DOCUMENT_AUTHOR_PROPERTY_KEY = "word.translateDocumentProperties.Author";

    public static final String TRANSLATE_DOCUMENT_CATEGORY_PROPERTY_KEY = "word.translateDocumentProperties.Category";

    public static final String TRANSLATE_DOCUMENT_COMMENTS_PROPERTY_KEY = "word.translateDocumentProperties.Comments";

    public static final String TRANSLATE_DOCUMENT_COMPANY_PROPERTY_KEY = "word.translateDocumentProperties.Company";

    public static final String TRANSLATE_DOCUMENT_CUSTOM_PROPERTIES_KEY = "word.translateDocumentProperties.Custom";

    public static final String TRANSLATE_DOCUMENT_KEYWORDS_PROPERTY_KEY = "word.translateDocumentProperties.Keywords";

    public static final String TRANSLATE_DOCUMENT_MANAGER_PROPERTY_KEY = "word.translateDocumentProperties.Manager";

    public static final String TRANSLATE_DOCUMENT_SUBJECT_PROPERTY_KEY = "word.translateDocumentProperties.Subject";

    public static final String TRANSLATE_DOCUMENT_TITLE_PROPERTY_KEY = "word.translateDocumentProperties.Title";

    public static final String TRANSLATE_HYPERLINK_KEY = "word.translateHyperlinkText";

    public static final String TRANSLATE_HYPERLINK_VALUE_KEY = "word.translateHyperlinkValue";

    public static final String EXTRACT_FORM_FIELD_HELP_TEXT_KEY = "word.extractFormFieldHelpText";

    /* Translate drawings properties */
    public static final String EXTRACT_SHAPE_ALT_TEXT_KEY = "word.extractShapeAltText";

    public static final String TRANSLATE_PPT_HYPERLINK_KEY = "powerpoint.translateHyperlinkText";

    /**
     * Its value is one of the SoftReturnStrategyType value strings. Both the Excel default and the
     * Excel option map use BREAK.
     */
    public static final String EXTRACT_SOFT_RETURN_STRATEGY_KEY = "excel.extractSoftReturnStrategy";

    public static final String WORD_REGEX_KEY = "word.regex";

    /**
     * Appears in the Excel option map but not in createDefaultExcelConfiguration. When merging
     * into that default, addConfiguration's first branch therefore never matches it.
     */
    public static final String XML_CONFIGURATION_FILE_KEY = "excel.xmlConfigurationFile";

    public static final String POWERPOINT_TRANSLATE_HYPERLINK_VALUE_KEY = "powerpoint.translateHyperlinkValue";

    public static final String POWERPOINT_EXTRACT_DOCUMENT_PROPERTIES_KEY = "powerpoint.extractDocumentProperties";

    public static final String POWERPOINT_EXTRACT_DOCUMENT_TITLE_PROPERTY_KEY = "powerpoint.extractDocumentProperties.Title";

    public static final String POWERPOINT_EXTRACT_DOCUMENT_SUBJECT_PROPERTY_KEY = "powerpoint.extractDocumentProperties.Subject";

    public static final String POWERPOINT_EXTRACT_DOCUMENT_AUTHOR_PROPERTY_KEY = "powerpoint.extractDocumentProperties.Author";

    public static final String POWERPOINT_EXTRACT_DOCUMENT_MANAGER_PROPERTY_KEY = "powerpoint.extractDocumentProperties.Manager";

    public static final String POWERPOINT_EXTRACT_DOCUMENT_COMPANY_PROPERTY_KEY = "powerpoint.extractDocumentProperties.Company";

    public static final String POWERPOINT_EXTRACT_DOCUMENT_CATEGORY_PROPERTY_KEY = "powerpoint.extractDocumentProperties.Category";

    public static final String POWERPOINT_EXTRACT_DOCUMENT_KEYWORDS_PROPERTY_KEY = "powerpoint.extractDocumentProperties.Keywords";

    public static final String POWERPOINT_EXTRACT_DOCUMENT_COMMENTS_PROPERTY_KEY = "powerpoint.extractDocumentProperties.Comments";

    public static final String POWERPOINT_EXTRACT_DOCUMENT_CUSTOM_PROPERTIES_KEY = "powerpoint.extractDocumentProperties.Custom";

    public static final String POWERPOINT_EXTRACT_HIDDEN_OBJECTS_CONTENT_KEY = "powerpoint.extractHiddenObjectsContent";

    /**
     * The PowerPoint counterparts of the Word font mapping keys. They are checked only when
     * FontUtils reports a POWERPOINT file kind.
     */
    public static final String POWERPOINT_DEFAULT_FONT_MAPPING_KEY = "powerpoint.defaultFontMapping";

    public static final String POWERPOINT_CUSTOM_FONT_MAPPING_KEY = "powerpoint.customFontMapping";

    /* Elements required for Word source documents */
    public static final String EXTRACT_PLAIN_TEXT_CONTENT_CONTROL_KEY = "word.extractPlainTextContentControl";

    public static final String EXTRACT_RICH_TEXT_CONTENT_CONTROL_KEY = "word.extractRichTextContentControl";

    public static final String EXTRACT_DATE_CONTENT_CONTROL_KEY = "word.extractDateContentControl";

    public static final String GENERATE_MULTILINGUAL_TARGET_KEY = "excel.generateMultilingualTarget";

    public static final String EXTRACT_SHAPES_CONTENT_KEY = "excel.extractShapesContent";

    public static final String EXTRACT_CHARTS_CONTENT_KEY = "excel.extractChartsContent";

    /**
     * Every label constant from here on is fetched from Messages once, when the class is
     * initialised, because each is a static final field with a method-call initialiser.
     */
    public static final String TRACK_CHANGES = Messages.getString( "OfficeConfigurationHelper.0" );

    public static final String REMOVE_EMPTY_AND_HIDDEN_BOOKMARKS = Messages.getString( "OfficeConfigurationHelper.67" );

    public static final String NOTES_PAGE = Messages.getString( "OfficeConfigurationHelper.1" ); //$NON-NLS-1$

    public static final String MASTER_SLIDE = Messages.getString( "OfficeConfigurationHelper.11" ); //$NON-NLS-1$

    public static final String HIDDEN_SLIDE = Messages.getString( "OfficeConfigurationHelper.20" ); //$NON-NLS-1$

    public static final String NOTES_MASTER_PAGES = Messages.getString( "OfficeConfigurationHelper.15" ); //$NON-NLS-1$

    public static final String EXTRACT_HIDDEN_TEXT = Messages.getString( "OfficeConfigurationHelper.2" ); //$NON-NLS-1$

    public static final String EXTRACT_INDEX_MARKERS = Messages.getString( "OfficeConfigurationHelper.9" ); //$NON-NLS-1$

    public static final String HIDDEN_CELLS = Messages.getString( "OfficeConfigurationHelper.3" ); //$NON-NLS-1$

    public static final String SHEET_NAMES = Messages.getString( "OfficeConfigurationHelper.4" ); //$NON-NLS-1$

    public static final String HEADER_AND_FOOTER = Messages.getString( "OfficeConfigurationHelper.77" ); //$NON-NLS-1$

    public static final String FORMULA_CELLS = Messages.getString( "OfficeConfigurationHelper.5" ); //$NON-NLS-1$

    public static final String CHINESE_FONT_FAMILY = Messages.getString( "OfficeConfigurationHelper.6" ); //$NON-NLS-1$

    public static final String JAPANESE_FONT_FAMILY = Messages.getString( "OfficeConfigurationHelper.7" ); //$NON-NLS-1$

    public static final String KOREAN_FONT_FAMILY = Messages.getString( "OfficeConfigurationHelper.8" ); //$NON-NLS-1$

    public static final String EXTRACT_SMART_TAGS =
            Messages.getString( "OfficeConfigurationHelper.10" );

    public static final String TREAT_NUMBERS_STORED_IN_TEXT_FORMAT_AS_REAL_NUMBERS =
            Messages.getString( "OfficeConfigurationHelper.16" );

    public static final String DATA_VALIDATION_COMMENTS =
            Messages.getString( "OfficeConfigurationHelper.17" );

    public static final String HIDDEN_SHEETS =
            Messages.getString( "OfficeConfigurationHelper.18" );

    public static final String EQUATIONS =
            Messages.getString( "OfficeConfigurationHelper.19" );

    public static final String SLIDE_CONTENT = Messages.getString( "OfficeConfigurationHelper.21" ); //$NON-NLS-1$

    public static final String PPTX_NUMBER_REGEXP =
            Messages.getString( "OfficeConfigurationHelper.22" );

    public static final String EXTRACT_WORD_COMMENTS =
            Messages.getString( "OfficeConfigurationHelper.23" );

    public static final String EXTRACT_DROP_DOWN_LIST =
            Messages.getString( "OfficeConfigurationHelper.24" );

    public static final String CELL_COMMENTS =
            Messages.getString( "OfficeConfigurationHelper.25" );

    public static final String EXCEL_DROP_DOWN_LISTS =
            Messages.getString( "OfficeConfigurationHelper.26" );

    public static final String EXCEL_EXTRACT_CELLS_IN_COLUMN_ODER =
            Messages.getString( "OfficeConfigurationHelper.27" );

    public static final String IGNORE_BILINGUAL_STYLES =
            Messages.getString( "OfficeConfigurationHelper.28" );

    public static final String CHANGE_TABLES_DIRECTION =
            Messages.getString( "OfficeConfigurationHelper.69" );

    public static final String TRANSLATE_INCLUDE_TEXT_FIELDS =
            Messages.getString( "OfficeConfigurationHelper.29" );

    public static final String TRANSLATE_AUTHOR_DOCUMENT_PROPERTY =
            Messages.getString( "OfficeConfigurationHelper.47" );

    /**
     * These labels are private because they are used only by the option maps built in this class.
     */
    private static final String EXTRACT_SHAPE_ALT_TEXT =
            Messages.getString( "OfficeConfigurationHelper.63" );

    private static final String EXTRACT_CONTENT_CONTROL_EDIT_LOCK =
            Messages.getString( "OfficeConfigurationHelper.64" );

    private static final String EXTRACT_CONTENT_CONTROL_DELETE_LOCK =
            Messages.getString( "OfficeConfigurationHelper.65" );

    /**
     * Shares the message key ".76" with POWERPOINT_NORMALIZE_CHARACTER_SPACING below, so the Word
     * and PowerPoint spacing options carry the same label text.
     */
    public static final String WORD_NORMALIZE_CHARACTER_SPACING =
            Messages.getString( "OfficeConfigurationHelper.76" );

    private static final String EXTRACT_TRACK_CHANGES =
            Messages.getString( "OfficeConfigurationHelper.66" );

    public static final String TRANSLATE_CATEGORY_DOCUMENT_PROPERTY =
            Messages.getString( "OfficeConfigurationHelper.50" );

    public static final String TRANSLATE_COMMENTS_DOCUMENT_PROPERTY =
            Messages.getString( "OfficeConfigurationHelper.52" );

    public static final String TRANSLATE_COMPANY_DOCUMENT_PROPERTY =
            Messages.getString( "OfficeConfigurationHelper.49" );

    public static final String TRANSLATE_CUSTOM_DOCUMENT_PROPERTIES =
            Messages.getString( "OfficeConfigurationHelper.53" );

    public static final String TRANSLATE_KEYWORDS_DOCUMENT_PROPERTY =
            Messages.getString( "OfficeConfigurationHelper.51" );

    public static final String TRANSLATE_MANAGER_DOCUMENT_PROPERTY =
            Messages.getString( "OfficeConfigurationHelper.48" );

    public static final String TRANSLATE_SUBJECT_DOCUMENT_PROPERTY =
            Messages.getString( "OfficeConfigurationHelper.46" );

    public static final String TRANSLATE_TITLE_DOCUMENT_PROPERTY =
            Messages.getString( "OfficeConfigurationHelper.45" );

    public static final String TRANSLATE_DOCUMENT_PROPERTIES =
            Messages.getString( "OfficeConfigurationHelper.30" );

    public static final String TRANSLATE_HYPERLINK =
            Messages.getString( "OfficeConfigurationHelper.31" );

    public static final String TRANSLATE_PPT_HYPERLINKS =
            Messages.getString( "OfficeConfigurationHelper.32" );

    public static final String EXCEL_EXTRACT_SOFT_RETURN_STRATEGY =
            Messages.getString( "OfficeConfigurationHelper.33" );

    public static final String WORD_REGEX = Messages.getString( "OfficeConfigurationHelper.34" );

    public static final String XML_CONFIGURATION_FILE =
            Messages.getString( "OfficeConfigurationHelper.35" );

    public static final String TRANSLATE_HYPERLINK_VALUE =
            Messages.getString( "OfficeConfigurationHelper.36" );

    public static final String EXTRACT_FORM_FIELD_HELP_TEXT_VALUE =
            Messages.getString( "OfficeConfigurationHelper.71" );

    /* Translate content controls properties for Word documents */
    public static final String EXTRACT_PLAIN_TEXT_CONTENT_CONTROL =
            Messages.getString( "OfficeConfigurationHelper.40" );

    public static final String EXTRACT_RICH_TEXT_CONTENT_CONTROL =
            Messages.getString( "OfficeConfigurationHelper.41" );

    public static final String EXTRACT_DATE_CONTENT_CONTROL =
            Messages.getString( "OfficeConfigurationHelper.70" );

    public static final String POWERPOINT_TRANSLATE_HYPERLINK_VALUE =
            Messages.getString( "OfficeConfigurationHelper.37" );

    public static final String POWERPOINT_EXTRACT_DOCUMENT_PROPERTIES =
            Messages.getString( "OfficeConfigurationHelper.38" );

    public static final String POWERPOINT_EXTRACT_HIDDEN_OBJECTS_CONTENT =
            Messages.getString( "OfficeConfigurationHelper.39" );

    public static final String POWERPOINT_EXTRACT_SHAPE_ALTERNATIVE_TEXT =
            Messages.getString( "OfficeConfigurationHelper.42" );

    public static final String POWERPOINT_NORMALIZE_CHARACTER_SPACING =
            Messages.getString( "OfficeConfigurationHelper.76" );

    /* Extract shapes and charts content for Excel documents */
    public static final String EXTRACT_EXCEL_SHAPES_CONTENT =
            Messages.getString( "OfficeConfigurationHelper.43" );

    public static final String EXTRACT_EXCEL_CHARTS_CONTENT =
            Messages.getString( "OfficeConfigurationHelper.44" );

    /* Translate properties of pptx documents */
    public static final String POWERPOINT_EXTRACT_DOCUMENT_TITLE_PROPERTY =
            Messages.getString( "OfficeConfigurationHelper.54" );

    public static final String POWERPOINT_EXTRACT_DOCUMENT_SUBJECT_PROPERTY =
            Messages.getString( "OfficeConfigurationHelper.55" );

    public static final String POWERPOINT_EXTRACT_DOCUMENT_AUTHOR_PROPERTY =
            Messages.getString( "OfficeConfigurationHelper.56" );

    public static final String POWERPOINT_EXTRACT_DOCUMENT_MANAGER_PROPERTY =
            Messages.getString( "OfficeConfigurationHelper.57" );

    public static final String POWERPOINT_EXTRACT_DOCUMENT_COMPANY_PROPERTY =
            Messages.getString( "OfficeConfigurationHelper.58" );

    public static final String POWERPOINT_EXTRACT_DOCUMENT_CATEGORY_PROPERTY =
            Messages.getString( "OfficeConfigurationHelper.59" );

    public static final String POWERPOINT_EXTRACT_DOCUMENT_KEYWORDS_PROPERTY =
            Messages.getString( "OfficeConfigurationHelper.60" );

    public static final String POWERPOINT_EXTRACT_DOCUMENT_COMMENTS_PROPERTY =
            Messages.getString( "OfficeConfigurationHelper.61" );

    public static final String POWERPOINT_EXTRACT_DOCUMENT_CUSTOM_PROPERTIES =
            Messages.getString( "OfficeConfigurationHelper.62" );

    public static final String DEFAULT_FONT_MAPPING =
            Messages.getString( "OfficeConfigurationHelper.68" );

    public static final String GENERATE_MULTILINGUAL_TARGET =
            Messages.getString( "OfficeConfigurationHelper.72" );

    /**
     * Merges incomingConfiguration into currentConfiguration in place and then validates the font
     * mapping setup. Any check that fails throws a RuntimeException, and by then
     * currentConfiguration already holds the merged values. The steps run in this order: detect
     * the file kind, merge the keys, validate, initialise the custom fonts, set the spacing flag,
     * then derive the number extraction setting.
     */
    public static void addConfiguration( Configuration currentConfiguration, Configuration incomingConfiguration ) {
        Iterator<String> i = incomingConfiguration.getKeys();
        // Collects the accepted custom font mapping entries in the order the incoming keys are
        // iterated, which fixes the order in which the validation errors are found and the order
        // handed to CustomFontsMap.initialize.
        Map<String, LinkedList<Object>> customFontMappingConfigEntries = new LinkedHashMap<>();

        // Must run before the loop. Both the merge condition and every later font check call
        // FontUtils.getFileKind, which reads the state set up from this incoming configuration.
        FontUtils.initializeFontMappingFileKind( incomingConfiguration );

        while ( i.hasNext() ) {
            String incomingKey = i.next();
            // Only keys the current configuration already defines are overwritten, so a default
            // configuration acts as the list of allowed keys. addProperty on an existing key would
            // append a second value, so the key is cleared first to get a plain replacement.
            if ( currentConfiguration.containsKey( incomingKey ) ) {
                currentConfiguration.clearProperty( incomingKey );
                currentConfiguration.addProperty( incomingKey, incomingConfiguration.getProperty( incomingKey ) );
            }
            else if ( currentConfiguration.containsKey( WORD_CUSTOM_FONT_MAPPING_KEY )
                    && currentConfiguration.getBoolean( WORD_CUSTOM_FONT_MAPPING_KEY )
                    && incomingKey.startsWith( WORD_CUSTOM_FONT_MAPPING_KEY + "." )
                    && FontUtils.getFileKind() == FontUtils.FontMappingFile.WORD
                    || currentConfiguration.containsKey( POWERPOINT_CUSTOM_FONT_MAPPING_KEY )
                            && currentConfiguration.getBoolean( POWERPOINT_CUSTOM_FONT_MAPPING_KEY )
                            && incomingKey.startsWith( POWERPOINT_CUSTOM_FONT_MAPPING_KEY + "." )
                            && FontUtils.getFileKind() == FontUtils.FontMappingFile.POWERPOINT ) {
                // Reached only for keys missing from the current configuration. Because && binds
                // tighter than ||, the condition has two alternatives: a key starting with
                // "word.customFontMapping." while the Word custom flag in currentConfiguration is
                // true and the file kind is WORD, or the same test for PowerPoint. The flag is
                // read from currentConfiguration as merged so far in this loop. Any other unknown
                // key matches neither branch and is dropped.
                currentConfiguration.addProperty( incomingKey, incomingConfiguration.getProperty( incomingKey ) );
                // Each accepted entry is recorded under its full key as a new LinkedList built
                // from incomingConfiguration.getList, so the checks and CustomFontsMap see every
                // value of a multi-valued key and not just the first.
                customFontMappingConfigEntries.put( incomingKey,
                        new LinkedList<Object>( incomingConfiguration.getList( incomingKey ) ) );
            }
        }

        // Validation runs before initializeCustomFontMapping, so CustomFontsMap.initialize is
        // reached only when the default and custom mappings are not both on and every recorded
        // entry has a usable value.
        checkConfigurationValidity( currentConfiguration, customFontMappingConfigEntries );
        initializeCustomFontMapping( currentConfiguration, customFontMappingConfigEntries );
        checkCharacterSpacingNormalization( currentConfiguration );

        // The empty-string default makes a missing key behave like a blank one. In both cases the
        // whole block is skipped and NUMBER_EXTRACTION_KEY keeps whatever value it had after the
        // merge.
        String temp = incomingConfiguration.getString( "extraction.tokens.extract", StringUtils.EMPTY );
        if ( StringUtils.isNotBlank( temp ) ) {
            currentConfiguration.addProperty( "extraction.tokens.extract", temp );

            // Starts as true, so any non-blank token setting that matches neither branch below
            // also turns number extraction on. Only a value equal to TokenHandlingEnum.NONE's
            // value gives "false".
            String numbersExtraction = TRUE_VALUE;
            if ( temp.equals( TokenHandlingEnum.ALL.getValue() )
                    || temp.equals( TokenHandlingEnum.TIME_DATE_MEASURE.getValue() ) ) {
                numbersExtraction = TRUE_VALUE;
            }
            else if ( temp.equals( TokenHandlingEnum.NONE.getValue() ) ) {
                numbersExtraction = FALSE_VALUE;
            }

            // setProperty replaces the existing value. With the token setting equal to NONE's
            // value, a Word default whose numberExtraction was "true" ends up holding "false".
            currentConfiguration.setProperty( NUMBER_EXTRACTION_KEY, numbersExtraction );
        }
    }

    /**
     * Builds the Excel defaults as string properties. The defaults match the fourth constructor
     * argument of the corresponding entries in getExcelConfiguration. Unlike the Word and
     * PowerPoint defaults, delimiter parsing is left unchanged.
     */
    public static Configuration createDefaultExcelConfiguration() {
        Configuration excelConfiguration = new BaseConfiguration();
        excelConfiguration.addProperty( GENERATE_MULTILINGUAL_TARGET_KEY, FALSE_VALUE );
        excelConfiguration.addProperty( EXTRACT_SHEET_NAMES, TRUE_VALUE );
        excelConfiguration.addProperty( TRANSLATE_HIDDEN_CELLS, FALSE_VALUE );
        excelConfiguration.addProperty( EXTRACT_HEADER_AND_FOOTER, FALSE_VALUE );
        excelConfiguration.addProperty( TRANSLATE_FORMULA_CELLS, FALSE_VALUE );
        excelConfiguration.addProperty( NUMBER_EXTRACTION_KEY, TRUE_VALUE );
        excelConfiguration.addProperty( NUMBER_EXTRACTION_ON_TEXT_CELLS, TRUE_VALUE );
        excelConfiguration.addProperty( TRANSLATE_DATA_VALIDATION_COMMENTS, TRUE_VALUE );
        excelConfiguration.addProperty( TRANSLATE_HIDDEN_SHEETS, FALSE_VALUE );
        excelConfiguration.addProperty( TRANSLATE_CELL_COMMENTS, FALSE_VALUE );
        excelConfiguration.addProperty( TRANSLATE_EXCEL_DROP_DOWN_LISTS, TRUE_VALUE );
        excelConfiguration.addProperty( EXTRACT_EXCEL_CELLS_IN_COLUMN_ORDER, TRUE_VALUE );
        // Uses the enum's value string, not a boolean, because the soft-return option is a STRING
        // choice limited to the SoftReturnStrategyType values.
        excelConfiguration.addProperty( EXTRACT_SOFT_RETURN_STRATEGY_KEY, SoftReturnStrategyType.BREAK.value() );
        excelConfiguration.addProperty( EXTRACT_SHAPES_CONTENT_KEY, TRUE_VALUE );
        excelConfiguration.addProperty( EXTRACT_CHARTS_CONTENT_KEY, TRUE_VALUE );
        return excelConfiguration;
    }

    /**
     * Builds the current PowerPoint defaults. These include the document property switches, the
     * font mapping pair and the spacing normalisation that the older Pptx defaults lack. Default
     * font mapping is on and custom mapping is off, which passes checkMappingVeracity.
     */
    public static Configuration createDefaultPowerPointConfiguration() {
        BaseConfiguration configuration = new BaseConfiguration();
        // Stores a NotesPagesExtractionOrder value string, which matches the STRING option with
        // allowed values in getPowerPointConfiguration rather than the boolean used by the
        // deprecated Pptx variant.
        configuration.addProperty( TRANSLATE_NOTES_PAGE,
                NotesPagesExtractionOrder.AFTER_EACH_SLIDE.value() );
        configuration.addProperty( TRANSLATE_MASTER_SLIDES, TRUE_VALUE );
        configuration.addProperty( TRANSLATE_NOTES_MASTER_SLIDES, FALSE_VALUE );
        configuration.addProperty( TRANSLATE_HIDDEN_SLIDES, FALSE_VALUE );
        configuration.addProperty( TRANSLATE_SLIDE_CONTENT, TRUE_VALUE );
        // For example, " -12.5 " matches: the leading space, the optional '-', the digits "12",
        // then a separator group "." followed by "5", then the trailing space. "12a" does not
        // match, because 'a' is neither a separator nor a digit.
        configuration.addProperty( NUMBER_REGEXP, "^\\s*+[-+.]?+\\d++([-.\\,()/+* ]++\\d++)*+\\s*+$" );
        configuration.addProperty( TRANSLATE_PPT_HYPERLINK_KEY, TRUE_VALUE );
        configuration.addProperty( POWERPOINT_TRANSLATE_HYPERLINK_VALUE_KEY, FALSE_VALUE );
        configuration.addProperty( POWERPOINT_EXTRACT_DOCUMENT_PROPERTIES_KEY, FALSE_VALUE );
        configuration.addProperty( POWERPOINT_EXTRACT_DOCUMENT_TITLE_PROPERTY_KEY, FALSE_VALUE );
        configuration.addProperty( POWERPOINT_EXTRACT_DOCUMENT_SUBJECT_PROPERTY_KEY, FALSE_VALUE );
        configuration.addProperty( POWERPOINT_EXTRACT_DOCUMENT_KEYWORDS_PROPERTY_KEY, FALSE_VALUE );
        configuration.addProperty( POWERPOINT_EXTRACT_DOCUMENT_COMMENTS_PROPERTY_KEY, FALSE_VALUE );
        configuration.addProperty( POWERPOINT_EXTRACT_DOCUMENT_CATEGORY_PROPERTY_KEY, FALSE_VALUE );
        configuration.addProperty( POWERPOINT_EXTRACT_DOCUMENT_AUTHOR_PROPERTY_KEY, FALSE_VALUE );
        configuration.addProperty( POWERPOINT_EXTRACT_DOCUMENT_MANAGER_PROPERTY_KEY, FALSE_VALUE );
        configuration.addProperty( POWERPOINT_EXTRACT_DOCUMENT_COMPANY_PROPERTY_KEY, FALSE_VALUE );
        configuration.addProperty( POWERPOINT_EXTRACT_DOCUMENT_CUSTOM_PROPERTIES_KEY, FALSE_VALUE );
        configuration.addProperty( POWERPOINT_EXTRACT_HIDDEN_OBJECTS_CONTENT_KEY, FALSE_VALUE );
        configuration.addProperty( POWERPOINT_EXTRACT_SHAPE_ALTERNATIVE_TEXT_KEY, FALSE_VALUE );
        configuration.addProperty( POWERPOINT_NORMALIZE_CHARACTER_SPACING_KEY, TRUE_VALUE );
        configuration.addProperty( NUMBER_EXTRACTION_KEY, TRUE_VALUE );
        configuration.addProperty( POWERPOINT_DEFAULT_FONT_MAPPING_KEY, TRUE_VALUE );
        configuration.addProperty( POWERPOINT_CUSTOM_FONT_MAPPING_KEY, FALSE_VALUE );
        // Called after the defaults are added. Later additions, such as values merged in by
        // addConfiguration, are then kept whole and are not split at the list delimiter, which
        // matters for strings containing commas like the number regex.
        configuration.setDelimiterParsingDisabled( true );
        return configuration;
    }

    /**
     * @deprecated Use {@link #createDefaultPowerPointConfiguration()}
     */
    @Deprecated
    public static Configuration createDefaultPptConfiguration() {
        // Delegates to the newer factory, so callers of this name get the
        // NotesPagesExtractionOrder form of TRANSLATE_NOTES_PAGE rather than the boolean form of
        // createDefaultPptxConfiguration.
        return createDefaultPowerPointConfiguration();
    }

    /**
     * An older, smaller set of PowerPoint defaults. It has no font mapping keys, so
     * checkMappingVeracity and initializeCustomFontMapping find nothing to check against it, and
     * addConfiguration drops any incoming font mapping entries.
     */
    public static Configuration createDefaultPptxConfiguration() {
        Configuration configuration = new BaseConfiguration();
        // Stores "true" here, whereas createDefaultPowerPointConfiguration stores an enum value
        // string under the same key.
        configuration.addProperty( TRANSLATE_NOTES_PAGE, TRUE_VALUE );
        configuration.addProperty( TRANSLATE_MASTER_SLIDES, TRUE_VALUE );
        configuration.addProperty( TRANSLATE_NOTES_MASTER_SLIDES, FALSE_VALUE );
        configuration.addProperty( TRANSLATE_HIDDEN_SLIDES, FALSE_VALUE );
        configuration.addProperty( TRANSLATE_SLIDE_CONTENT, TRUE_VALUE );
        configuration.addProperty( NUMBER_REGEXP, "^\\s*+[-+.]?+\\d++([-.\\,()/+* ]++\\d++)*+\\s*+$" );
        configuration.addProperty( TRANSLATE_PPT_HYPERLINK_KEY, TRUE_VALUE );
        configuration.addProperty( NUMBER_EXTRACTION_KEY, TRUE_VALUE );
        return configuration;
    }

    /**
     * Builds the Word defaults. Each boolean is a "true" or "false" string, and the defaults agree
     * with the defaults in getWordConfiguration and getWordDocumentPropertiesConfiguration.
     * WORD_CUSTOM_FONT_MAPPING_KEY is present but has no entry in the option map.
     */
    public static Configuration createDefaultWordConfiguration() {
        BaseConfiguration wordConfiguration = new BaseConfiguration();
        wordConfiguration.addProperty( ACCEPT_TRACK_CHANGES_KEY, FALSE_VALUE );
        wordConfiguration.addProperty( REMOVE_EMPTY_AND_HIDDEN_BOOKMARKS_KEY, FALSE_VALUE );
        wordConfiguration.addProperty( EXTRACT_TRACK_CHANGES_KEY, FALSE_VALUE );
        wordConfiguration.addProperty( EXTRACT_HIDDEN_TEXT_KEY, FALSE_VALUE );
        wordConfiguration.addProperty( EXTRACT_INDEX_MARKERS_KEY, FALSE_VALUE );
        wordConfiguration.addProperty( EXTRACT_SMART_TAGS_KEY, FALSE_VALUE );
        wordConfiguration.addProperty( TRANSLATE_INCLUDE_TEXT_FIELDS_KEY, FALSE_VALUE );
        wordConfiguration.addProperty( NUMBER_EXTRACTION_KEY, TRUE_VALUE );
        wordConfiguration.addProperty( EXTRACT_EQUATIONS_KEY, FALSE_VALUE );
        wordConfiguration.addProperty( WORD_DEFAULT_FONT_MAPPING_KEY, TRUE_VALUE );
        wordConfiguration.addProperty( WORD_CUSTOM_FONT_MAPPING_KEY, FALSE_VALUE );
        wordConfiguration.addProperty( EXTRACT_WORD_COMMENTS_KEY, FALSE_VALUE );
        wordConfiguration.addProperty( EXTRACT_DROP_DOWN_LIST_KEY, TRUE_VALUE );
        wordConfiguration.addProperty( EXTRACT_PLAIN_TEXT_CONTENT_CONTROL_KEY, TRUE_VALUE );
        wordConfiguration.addProperty( EXTRACT_RICH_TEXT_CONTENT_CONTROL_KEY, TRUE_VALUE );
        wordConfiguration.addProperty( EXTRACT_DATE_CONTENT_CONTROL_KEY, TRUE_VALUE );
        wordConfiguration.addProperty( IGNORE_BILINGUAL_STYLES_KEY, TRUE_VALUE );
        wordConfiguration.addProperty( CHANGE_TABLES_DIRECTION_KEY, FALSE_VALUE );
        wordConfiguration.addProperty( TRANSLATE_DOCUMENT_PROPERTIES_KEY, FALSE_VALUE );
        // On a new BaseConfiguration, setProperty and addProperty have the same effect because the
        // key is not yet present, so mixing the two here changes nothing.
        wordConfiguration.setProperty( TRANSLATE_DOCUMENT_AUTHOR_PROPERTY_KEY, FALSE_VALUE );
        wordConfiguration.setProperty( TRANSLATE_DOCUMENT_CATEGORY_PROPERTY_KEY, FALSE_VALUE );
        wordConfiguration.setProperty( TRANSLATE_DOCUMENT_COMMENTS_PROPERTY_KEY, FALSE_VALUE );
        wordConfiguration.setProperty( TRANSLATE_DOCUMENT_COMPANY_PROPERTY_KEY, FALSE_VALUE );
        wordConfiguration.setProperty( TRANSLATE_DOCUMENT_KEYWORDS_PROPERTY_KEY, FALSE_VALUE );
        wordConfiguration.setProperty( TRANSLATE_DOCUMENT_MANAGER_PROPERTY_KEY, FALSE_VALUE );
        wordConfiguration.setProperty( TRANSLATE_DOCUMENT_SUBJECT_PROPERTY_KEY, FALSE_VALUE );
        wordConfiguration.setProperty( TRANSLATE_DOCUMENT_TITLE_PROPERTY_KEY, FALSE_VALUE );
        wordConfiguration.setProperty( TRANSLATE_DOCUMENT_CUSTOM_PROPERTIES_KEY, FALSE_VALUE );
        wordConfiguration.addProperty( TRANSLATE_HYPERLINK_KEY, TRUE_VALUE );
        wordConfiguration.addProperty( TRANSLATE_HYPERLINK_VALUE_KEY, FALSE_VALUE );
        // The regex default is an empty string, which matches the StringUtils.EMPTY default given
        // to WORD_REGEX_KEY in getWordConfiguration.
        wordConfiguration.addProperty( WORD_REGEX_KEY, StringUtils.EMPTY );
        wordConfiguration.addProperty( EXTRACT_SHAPE_ALT_TEXT_KEY, TRUE_VALUE );
        wordConfiguration.addProperty( EXTRACT_CONTENT_CONTROL_DELETE_LOCK_KEY, TRUE_VALUE );
        wordConfiguration.addProperty( EXTRACT_CONTENT_CONTROL_EDIT_LOCK_KEY, TRUE_VALUE );
        wordConfiguration.addProperty( WORD_NORMALIZE_CHARACTER_SPACING_KEY, TRUE_VALUE );
        // Disabled after the defaults are added, as in the PowerPoint factory, so that regex or
        // font-list values merged later are stored as single strings.
        wordConfiguration.setDelimiterParsingDisabled( true );
        return wordConfiguration;
    }

    /**
     * Returns a LinkedHashMap, so callers iterate the options in the order they are put here. Each
     * holder gets a type, a localised label, an optional list of allowed values and a default. The
     * two trailing booleans are false, false only for the XML file option and true, false for
     * every other entry.
     */
    public static Map<String, ConfigurationValueHolder> getExcelConfiguration() {
        Map<String, ConfigurationValueHolder> config = new LinkedHashMap<String, ConfigurationValueHolder>();

        ConfigurationValueHolder generateMultilingualTarget =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, GENERATE_MULTILINGUAL_TARGET, null,
                        false, true, false );
        // The only Excel option with showOnUI explicitly set to false. Its default still appears
        // in createDefaultExcelConfiguration.
        generateMultilingualTarget.setShowOnUI( false );
        config.put( GENERATE_MULTILINGUAL_TARGET_KEY, generateMultilingualTarget );

        ConfigurationValueHolder extractShapesContent =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, EXTRACT_EXCEL_SHAPES_CONTENT, null, true,
                        true, false );
        config.put( EXTRACT_SHAPES_CONTENT_KEY, extractShapesContent );

        ConfigurationValueHolder extractChartsContent =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, EXTRACT_EXCEL_CHARTS_CONTENT, null, true,
                        true, false );
        config.put( EXTRACT_CHARTS_CONTENT_KEY, extractChartsContent );

        ConfigurationValueHolder extractSheetNames =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, SHEET_NAMES, null, true, true, false );
        config.put( EXTRACT_SHEET_NAMES, extractSheetNames );

        ConfigurationValueHolder extractHeaderAndFooter =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, HEADER_AND_FOOTER, null, false, true,
                        false );
        config.put( EXTRACT_HEADER_AND_FOOTER, extractHeaderAndFooter );

        ConfigurationValueHolder translateFormulaCells =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, FORMULA_CELLS, null, false, true, false );
        config.put( TRANSLATE_FORMULA_CELLS, translateFormulaCells );

        ConfigurationValueHolder translateHiddenCells =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, HIDDEN_CELLS, null, false, true, false );
        config.put( TRANSLATE_HIDDEN_CELLS, translateHiddenCells );

        ConfigurationValueHolder numberExtractionOnTextCells =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN,
                        TREAT_NUMBERS_STORED_IN_TEXT_FORMAT_AS_REAL_NUMBERS, null, true, true, false );
        config.put( NUMBER_EXTRACTION_ON_TEXT_CELLS, numberExtractionOnTextCells );

        ConfigurationValueHolder translateDataValidationComments =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, DATA_VALIDATION_COMMENTS, null, true, true,
                        false );
        config.put( TRANSLATE_DATA_VALIDATION_COMMENTS, translateDataValidationComments );

        ConfigurationValueHolder translateHiddenSheets =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, HIDDEN_SHEETS, null, false, true, false );
        config.put( TRANSLATE_HIDDEN_SHEETS, translateHiddenSheets );

        ConfigurationValueHolder translateCellComments =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, CELL_COMMENTS, null, false, true, false );
        config.put( TRANSLATE_CELL_COMMENTS, translateCellComments );

        ConfigurationValueHolder translateDropDownLists =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, EXCEL_DROP_DOWN_LISTS, null, true, true,
                        false );
        config.put( TRANSLATE_EXCEL_DROP_DOWN_LISTS, translateDropDownLists );

        ConfigurationValueHolder extractCellsInColumnOrder =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, EXCEL_EXTRACT_CELLS_IN_COLUMN_ODER, null,
                        true, true, false );
        config.put( EXTRACT_EXCEL_CELLS_IN_COLUMN_ORDER, extractCellsInColumnOrder );

        // The 3 is only the initial capacity. The list grows to hold every SoftReturnStrategyType
        // constant, in declaration order.
        List<String> softReturnStrategyAllowedValues = new ArrayList<String>( 3 );
        for ( SoftReturnStrategyType strategyType : SoftReturnStrategyType.values() ) {
            softReturnStrategyAllowedValues.add( strategyType.value() );
        }

        // Passes the enum value list as the allowed values and BREAK's value as the default, the
        // same string stored by createDefaultExcelConfiguration.
        ConfigurationValueHolder softReturnStrategy =
                new ConfigurationValueHolder( ConfigurationTypesEnum.STRING, EXCEL_EXTRACT_SOFT_RETURN_STRATEGY,
                        softReturnStrategyAllowedValues, SoftReturnStrategyType.BREAK.value(), true, false );
        config.put( EXTRACT_SOFT_RETURN_STRATEGY_KEY, softReturnStrategy );

        // A FILE-typed option defaulting to an empty string. Its key is missing from
        // createDefaultExcelConfiguration, so setting it in an incoming configuration has no
        // effect when merging into that default.
        ConfigurationValueHolder xmlConfigurationFile =
                new ConfigurationValueHolder( ConfigurationTypesEnum.FILE, XML_CONFIGURATION_FILE, null,
                        StringUtils.EMPTY, false, false );
        config.put( XML_CONFIGURATION_FILE_KEY, xmlConfigurationFile );

        return config;
    }

    /**
     * Gets configuration options for PowerPoint
     *
     * @return Configuration options
     */
    public static Map<String, ConfigurationValueHolder> getPowerPointConfiguration() {
        // Lists the user-facing PowerPoint options in insertion order.
        // TRANSLATE_NOTES_MASTER_SLIDES and POWERPOINT_CUSTOM_FONT_MAPPING_KEY are in
        // createDefaultPowerPointConfiguration but get no entry here.
        Map<String, ConfigurationValueHolder> configurationMap = new LinkedHashMap<String, ConfigurationValueHolder>();

        ConfigurationValueHolder translateSlideMasters = new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN,
                MASTER_SLIDE, null, true, true, false );
        configurationMap.put( TRANSLATE_MASTER_SLIDES, translateSlideMasters );

        ConfigurationValueHolder translateHiddenSlides = new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN,
                HIDDEN_SLIDE, null, false, true, false );
        configurationMap.put( TRANSLATE_HIDDEN_SLIDES, translateHiddenSlides );

        ConfigurationValueHolder translateSlideContent = new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN,
                SLIDE_CONTENT, null, true, true, false );
        configurationMap.put( TRANSLATE_SLIDE_CONTENT, translateSlideContent );

        ConfigurationValueHolder translateHyperlinkText = new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN,
                TRANSLATE_PPT_HYPERLINKS, null, true, true, false );
        configurationMap.put( TRANSLATE_PPT_HYPERLINK_KEY, translateHyperlinkText );

        ConfigurationValueHolder translateHyperlinkValue = new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN,
                POWERPOINT_TRANSLATE_HYPERLINK_VALUE, null, false, true, false );
        configurationMap.put( POWERPOINT_TRANSLATE_HYPERLINK_VALUE_KEY, translateHyperlinkValue );

        // Built the same way as the soft-return list in getExcelConfiguration: one value string
        // per NotesPagesExtractionOrder constant, whatever their number.
        List<String> translateNotesPagesAllowedValues = new ArrayList<String>( 3 );
        for ( NotesPagesExtractionOrder extractionOrderType : NotesPagesExtractionOrder.values() ) {
            translateNotesPagesAllowedValues.add( extractionOrderType.value() );
        }

        ConfigurationValueHolder translateNotesPages = new ConfigurationValueHolder( ConfigurationTypesEnum.STRING,
                NOTES_PAGE, translateNotesPagesAllowedValues,
                NotesPagesExtractionOrder.AFTER_EACH_SLIDE.value(), true, false );
        configurationMap.put( TRANSLATE_NOTES_PAGE, translateNotesPages );

        // The regex option passes true for both trailing flags, unlike the boolean options. Its
        // default is the same pattern literal stored in the default configurations.
        ConfigurationValueHolder numberRegex = new ConfigurationValueHolder( ConfigurationTypesEnum.STRING,
                PPTX_NUMBER_REGEXP, null, "^\\s*+[-+.]?+\\d++([-.\\,()/+* ]++\\d++)*+\\s*+$", true, true );
        configurationMap.put( NUMBER_REGEXP, numberRegex );

        ConfigurationValueHolder extractDocumentProperties = new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN,
                POWERPOINT_EXTRACT_DOCUMENT_PROPERTIES, null, false, true, false );
        // Attaches the nine per-property switches from
        // getPowerPointDocumentPropertiesConfiguration as sub-options of the document properties
        // switch.
        extractDocumentProperties.setSubOptions( getPowerPointDocumentPropertiesConfiguration() );
        configurationMap.put( POWERPOINT_EXTRACT_DOCUMENT_PROPERTIES_KEY, extractDocumentProperties );

        ConfigurationValueHolder extractHiddenObjectsContent =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN,
                        POWERPOINT_EXTRACT_HIDDEN_OBJECTS_CONTENT, null, false, true, false );
        configurationMap.put( POWERPOINT_EXTRACT_HIDDEN_OBJECTS_CONTENT_KEY, extractHiddenObjectsContent );

        ConfigurationValueHolder extractShapeAltText = new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN,
                POWERPOINT_EXTRACT_SHAPE_ALTERNATIVE_TEXT, null, false, true, false );
        configurationMap.put( POWERPOINT_EXTRACT_SHAPE_ALTERNATIVE_TEXT_KEY, extractShapeAltText );

        ConfigurationValueHolder normalizeCharacterSpacing = new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN,
                POWERPOINT_NORMALIZE_CHARACTER_SPACING, null, true, true, false );
        configurationMap.put( POWERPOINT_NORMALIZE_CHARACTER_SPACING_KEY, normalizeCharacterSpacing );

        // Only the default font mapping switch is offered. The custom mapping switch and its
        // "powerpoint.customFontMapping.<name>" entries have to arrive through the incoming
        // configuration.
        ConfigurationValueHolder defaultFontMapping = new ConfigurationValueHolder(
                ConfigurationTypesEnum.BOOLEAN, DEFAULT_FONT_MAPPING, null, true, true, false );
        configurationMap.put( POWERPOINT_DEFAULT_FONT_MAPPING_KEY, defaultFontMapping );

        return configurationMap;
    }

    /**
     * @deprecated Use {@link #getPowerPointConfiguration()}
     */
    @Deprecated
    public static Map<String, ConfigurationValueHolder> getPPTXConfiguration() {
        // Deprecated option set that matches createDefaultPptxConfiguration. Here the notes page
        // is a BOOLEAN defaulting to true, and it still includes the notes master pages option
        // dropped from getPowerPointConfiguration.
        Map<String, ConfigurationValueHolder> config = new LinkedHashMap<String, ConfigurationValueHolder>();

        // A BOOLEAN holder under TRANSLATE_NOTES_PAGE, while getPowerPointConfiguration registers
        // the same key as a STRING with allowed values. The two maps are not interchangeable for
        // this key.
        ConfigurationValueHolder translatNotesPage =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, NOTES_PAGE, null, true, true, false );
        config.put( TRANSLATE_NOTES_PAGE, translatNotesPage );

        ConfigurationValueHolder translatMasterSlide =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, MASTER_SLIDE, null, true, true, false );
        config.put( TRANSLATE_MASTER_SLIDES, translatMasterSlide );

        ConfigurationValueHolder translateNotesMasterPages =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, NOTES_MASTER_PAGES, null, false, true,
                        false );
        config.put( TRANSLATE_NOTES_MASTER_SLIDES, translateNotesMasterPages );

        ConfigurationValueHolder translateHiddenSlide =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, HIDDEN_SLIDE, null, false, true, false );
        config.put( TRANSLATE_HIDDEN_SLIDES, translateHiddenSlide );

        ConfigurationValueHolder translateSlideContent =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, SLIDE_CONTENT, null, true, true, false );
        config.put( TRANSLATE_SLIDE_CONTENT, translateSlideContent );

        ConfigurationValueHolder translateHyperlinks =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, TRANSLATE_PPT_HYPERLINKS, null, true,
                        true, false );
        config.put( TRANSLATE_PPT_HYPERLINK_KEY, translateHyperlinks );

        ConfigurationValueHolder numbersRegexp = new ConfigurationValueHolder( ConfigurationTypesEnum.STRING,
                PPTX_NUMBER_REGEXP, null, "^\\s*+[-+.]?+\\d++([-.\\,()/+* ]++\\d++)*+\\s*+$", true, true );
        config.put( NUMBER_REGEXP, numbersRegexp );

        return config;
    }

    /**
     * Lists the user-facing Word options in insertion order. Each default matches
     * createDefaultWordConfiguration. WORD_CUSTOM_FONT_MAPPING_KEY has no entry here.
     */
    public static Map<String, ConfigurationValueHolder> getWordConfiguration() {
        Map<String, ConfigurationValueHolder> config = new LinkedHashMap<String, ConfigurationValueHolder>();

        ConfigurationValueHolder trackChanges =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, TRACK_CHANGES, null, false, true, false );
        config.put( ACCEPT_TRACK_CHANGES_KEY, trackChanges );

        ConfigurationValueHolder removeEmptyAndHiddenBookmarks =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, REMOVE_EMPTY_AND_HIDDEN_BOOKMARKS, null,
                        false, true, false );
        config.put( REMOVE_EMPTY_AND_HIDDEN_BOOKMARKS_KEY, removeEmptyAndHiddenBookmarks );

        ConfigurationValueHolder extractTrackChanges =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, EXTRACT_TRACK_CHANGES, null, false, true,
                        false );
        config.put( EXTRACT_TRACK_CHANGES_KEY, extractTrackChanges );

        ConfigurationValueHolder extractHiddenText =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, EXTRACT_HIDDEN_TEXT, null, false, true,
                        false );
        config.put( EXTRACT_HIDDEN_TEXT_KEY, extractHiddenText );

        ConfigurationValueHolder extractIndexMarkers =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, EXTRACT_INDEX_MARKERS, null, false, true,
                        false );
        config.put( EXTRACT_INDEX_MARKERS_KEY, extractIndexMarkers );

        ConfigurationValueHolder extractSmartTags =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, EXTRACT_SMART_TAGS, null, false, true,
                        false );
        config.put( EXTRACT_SMART_TAGS_KEY, extractSmartTags );

        ConfigurationValueHolder translateIncludeTextFields =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, TRANSLATE_INCLUDE_TEXT_FIELDS, null,
                        false, true, false );
        config.put( TRANSLATE_INCLUDE_TEXT_FIELDS_KEY, translateIncludeTextFields );

        ConfigurationValueHolder extractEquations =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, EQUATIONS, null, false, true, false );
        config.put( EXTRACT_EQUATIONS_KEY, extractEquations );

        // Uses the shared DEFAULT_FONT_MAPPING label, which getPowerPointConfiguration also uses
        // for its own default font mapping key.
        ConfigurationValueHolder defaultFontMapping = new ConfigurationValueHolder(
                ConfigurationTypesEnum.BOOLEAN, DEFAULT_FONT_MAPPING, null, true, true, false );
        config.put( WORD_DEFAULT_FONT_MAPPING_KEY, defaultFontMapping );

        ConfigurationValueHolder extractComments =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, EXTRACT_WORD_COMMENTS, null, false, true,
                        false );
        config.put( EXTRACT_WORD_COMMENTS_KEY, extractComments );

        ConfigurationValueHolder extractDropDownList =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, EXTRACT_DROP_DOWN_LIST, null, true, true,
                        false );
        config.put( EXTRACT_DROP_DOWN_LIST_KEY, extractDropDownList );

        ConfigurationValueHolder extractPlainText =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, EXTRACT_PLAIN_TEXT_CONTENT_CONTROL, null,
                        true, true, false );
        config.put( EXTRACT_PLAIN_TEXT_CONTENT_CONTROL_KEY, extractPlainText );

        ConfigurationValueHolder extractRichText =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, EXTRACT_RICH_TEXT_CONTENT_CONTROL, null,
                        true, true, false );
        config.put( EXTRACT_RICH_TEXT_CONTENT_CONTROL_KEY, extractRichText );

        ConfigurationValueHolder extractDate =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, EXTRACT_DATE_CONTENT_CONTROL, null, true,
                        true, false );
        config.put( EXTRACT_DATE_CONTENT_CONTROL_KEY, extractDate );

        ConfigurationValueHolder ignoreBilingualStyles =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, IGNORE_BILINGUAL_STYLES, null, true,
                        true, false );
        config.put( IGNORE_BILINGUAL_STYLES_KEY, ignoreBilingualStyles );

        ConfigurationValueHolder changeTablesDirection =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, CHANGE_TABLES_DIRECTION, null, false, true,
                        false );
        config.put( CHANGE_TABLES_DIRECTION_KEY, changeTablesDirection );

        ConfigurationValueHolder translateDocumentProperties =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, TRANSLATE_DOCUMENT_PROPERTIES, null,
                        false, true, false );
        // Nests the nine per-property switches from getWordDocumentPropertiesConfiguration under
        // the document properties switch, while each sub-key stays a separate property in
        // createDefaultWordConfiguration.
        translateDocumentProperties.setSubOptions( getWordDocumentPropertiesConfiguration() );
        config.put( TRANSLATE_DOCUMENT_PROPERTIES_KEY, translateDocumentProperties );

        ConfigurationValueHolder translateHyperlinkText = new ConfigurationValueHolder(
                ConfigurationTypesEnum.BOOLEAN, TRANSLATE_HYPERLINK, null, true, true, false );
        config.put( TRANSLATE_HYPERLINK_KEY, translateHyperlinkText );

        ConfigurationValueHolder translateHyperlinkValue = new ConfigurationValueHolder(
                ConfigurationTypesEnum.BOOLEAN, TRANSLATE_HYPERLINK_VALUE, null, false, true, false );
        config.put( TRANSLATE_HYPERLINK_VALUE_KEY, translateHyperlinkValue );

        // A STRING option with no allowed-values list and an empty default, so any text can be
        // entered. The trailing flags are true, false, unlike the PowerPoint regex option's true,
        // true.
        ConfigurationValueHolder enableRegex = new ConfigurationValueHolder( ConfigurationTypesEnum.STRING,
                WORD_REGEX, null, StringUtils.EMPTY, true, false );
        config.put( WORD_REGEX_KEY, enableRegex );

        ConfigurationValueHolder translateShapeAltText =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, EXTRACT_SHAPE_ALT_TEXT, null, true, true,
                        false );
        config.put( EXTRACT_SHAPE_ALT_TEXT_KEY, translateShapeAltText );

        ConfigurationValueHolder extractContentControlEditLock =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, EXTRACT_CONTENT_CONTROL_EDIT_LOCK, null,
                        true, true, false );
        config.put( EXTRACT_CONTENT_CONTROL_EDIT_LOCK_KEY, extractContentControlEditLock );

        ConfigurationValueHolder extractContentControlDeleteLock =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, EXTRACT_CONTENT_CONTROL_DELETE_LOCK,
                        null, true, true, false );
        config.put( EXTRACT_CONTENT_CONTROL_DELETE_LOCK_KEY, extractContentControlDeleteLock );

        // Its label comes from the same message key as POWERPOINT_NORMALIZE_CHARACTER_SPACING, so
        // both spacing options show identical text.
        ConfigurationValueHolder normalizeCharacterSpacing = new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN,
                WORD_NORMALIZE_CHARACTER_SPACING, null, true, true, false );
        config.put( WORD_NORMALIZE_CHARACTER_SPACING_KEY, normalizeCharacterSpacing );

        return config;
    }

    /**
     * Three FONT-typed options with trailing flags false, true, unlike the user-facing maps. Their
     * keys lack the "word." prefix and do not appear in createDefaultWordConfiguration, so
     * addConfiguration will not merge them into that default.
     */
    public static Map<String, ConfigurationValueHolder> getWordSystemConfiguration() {
        Map<String, ConfigurationValueHolder> config = new LinkedHashMap<String, ConfigurationValueHolder>();

        ConfigurationValueHolder chineseFontFamily =
                new ConfigurationValueHolder( ConfigurationTypesEnum.FONT, CHINESE_FONT_FAMILY, null, false, false,
                        true );
        config.put( CHINESE_FONT, chineseFontFamily );

        ConfigurationValueHolder japaneseFontFamily =
                new ConfigurationValueHolder( ConfigurationTypesEnum.FONT, JAPANESE_FONT_FAMILY, null, false, false,
                        true );
        config.put( JAPANESE_FONT, japaneseFontFamily );

        ConfigurationValueHolder koreanFontFamily =
                new ConfigurationValueHolder( ConfigurationTypesEnum.FONT, KOREAN_FONT_FAMILY, null, false, false,
                        true );
        config.put( KOREAN_FONT, koreanFontFamily );

        return config;
    }

    /**
     * Copies the legacy PowerPoint master slide value onto the current key with setProperty,
     * replacing whatever value was there. If both keys are present in incomingConfiguration,
     * whichever of this method and addConfiguration runs later decides the final value.
     */
    public static void makeCompatibil( Configuration currentConfiguration, Configuration incomingConfiguration ) {
        if ( incomingConfiguration.containsKey( TRANSLATE_MASTER_SLIDES_PPTX ) ) {
            currentConfiguration.setProperty( TRANSLATE_MASTER_SLIDES,
                    incomingConfiguration.getProperty( TRANSLATE_MASTER_SLIDES_PPTX ) );
        }
    }

    /**
     * Gets configuration options for document properties
     *
     * @return Configuration options
     */
    private static Map<String, ConfigurationValueHolder> getPowerPointDocumentPropertiesConfiguration() {
        // Builds the PowerPoint document property sub-options, all BOOLEAN with a false default,
        // matching the FALSE_VALUE entries in createDefaultPowerPointConfiguration. Insertion
        // order is title, subject, author, manager, company, category, keywords, comments, custom.
        Map<String, ConfigurationValueHolder> documentPropertiesConfiguration =
                new LinkedHashMap<String, ConfigurationValueHolder>();

        documentPropertiesConfiguration.put( POWERPOINT_EXTRACT_DOCUMENT_TITLE_PROPERTY_KEY,
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN,
                        POWERPOINT_EXTRACT_DOCUMENT_TITLE_PROPERTY, null, false, true, false ) );

        ConfigurationValueHolder translateSubjectProperty = new ConfigurationValueHolder(
                ConfigurationTypesEnum.BOOLEAN, POWERPOINT_EXTRACT_DOCUMENT_SUBJECT_PROPERTY, null, false, true,
                false );
        documentPropertiesConfiguration.put( POWERPOINT_EXTRACT_DOCUMENT_SUBJECT_PROPERTY_KEY,
                translateSubjectProperty );

        ConfigurationValueHolder translateAuthorProperty = new ConfigurationValueHolder(
                ConfigurationTypesEnum.BOOLEAN, POWERPOINT_EXTRACT_DOCUMENT_AUTHOR_PROPERTY, null, false, true,
                false );
        documentPropertiesConfiguration.put( POWERPOINT_EXTRACT_DOCUMENT_AUTHOR_PROPERTY_KEY, translateAuthorProperty );

        ConfigurationValueHolder translateManagerProperty = new ConfigurationValueHolder(
                ConfigurationTypesEnum.BOOLEAN, POWERPOINT_EXTRACT_DOCUMENT_MANAGER_PROPERTY, null, false, true,
                false );
        documentPropertiesConfiguration.put( POWERPOINT_EXTRACT_DOCUMENT_MANAGER_PROPERTY_KEY,
                translateManagerProperty );

        ConfigurationValueHolder translateCompanyProperty = new ConfigurationValueHolder(
                ConfigurationTypesEnum.BOOLEAN, POWERPOINT_EXTRACT_DOCUMENT_COMPANY_PROPERTY, null, false, true,
                false );
        documentPropertiesConfiguration.put( POWERPOINT_EXTRACT_DOCUMENT_COMPANY_PROPERTY_KEY,
                translateCompanyProperty );

        ConfigurationValueHolder translateCategoryProperty = new ConfigurationValueHolder(
                ConfigurationTypesEnum.BOOLEAN, POWERPOINT_EXTRACT_DOCUMENT_CATEGORY_PROPERTY, null, false, true,
                false );
        documentPropertiesConfiguration.put( POWERPOINT_EXTRACT_DOCUMENT_CATEGORY_PROPERTY_KEY,
                translateCategoryProperty );

        ConfigurationValueHolder translateKeywordsProperty = new ConfigurationValueHolder(
                ConfigurationTypesEnum.BOOLEAN, POWERPOINT_EXTRACT_DOCUMENT_KEYWORDS_PROPERTY, null, false, true,
                false );
        documentPropertiesConfiguration.put( POWERPOINT_EXTRACT_DOCUMENT_KEYWORDS_PROPERTY_KEY,
                translateKeywordsProperty );

        ConfigurationValueHolder translateCommentsProperty = new ConfigurationValueHolder(
                ConfigurationTypesEnum.BOOLEAN, POWERPOINT_EXTRACT_DOCUMENT_COMMENTS_PROPERTY, null, false, true,
                false );
        documentPropertiesConfiguration.put( POWERPOINT_EXTRACT_DOCUMENT_COMMENTS_PROPERTY_KEY,
                translateCommentsProperty );

        ConfigurationValueHolder translateCustomProperties = new ConfigurationValueHolder(
                ConfigurationTypesEnum.BOOLEAN, POWERPOINT_EXTRACT_DOCUMENT_CUSTOM_PROPERTIES, null, false, true,
                false );
        documentPropertiesConfiguration.put( POWERPOINT_EXTRACT_DOCUMENT_CUSTOM_PROPERTIES_KEY,
                translateCustomProperties );

        return documentPropertiesConfiguration;
    }

    /**
     * The Word counterpart of the PowerPoint sub-option builder, with the same nine properties,
     * all false, in the same order. The defaults agree with the setProperty calls in
     * createDefaultWordConfiguration.
     */
    private static Map<String, ConfigurationValueHolder> getWordDocumentPropertiesConfiguration() {
        Map<String, ConfigurationValueHolder> documentPropertiesConfiguration =
                new LinkedHashMap<String, ConfigurationValueHolder>();

        ConfigurationValueHolder translateTitleProperty =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, TRANSLATE_TITLE_DOCUMENT_PROPERTY, null,
                        false, true, false );
        documentPropertiesConfiguration.put( TRANSLATE_DOCUMENT_TITLE_PROPERTY_KEY, translateTitleProperty );

        ConfigurationValueHolder translateSubjectProperty =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, TRANSLATE_SUBJECT_DOCUMENT_PROPERTY,
                        null, false, true, false );
        documentPropertiesConfiguration.put( TRANSLATE_DOCUMENT_SUBJECT_PROPERTY_KEY, translateSubjectProperty );

        ConfigurationValueHolder translateAuthorProperty =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, TRANSLATE_AUTHOR_DOCUMENT_PROPERTY,
                        null, false, true, false );
        documentPropertiesConfiguration.put( TRANSLATE_DOCUMENT_AUTHOR_PROPERTY_KEY, translateAuthorProperty );

        ConfigurationValueHolder translateManagerProperty =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, TRANSLATE_MANAGER_DOCUMENT_PROPERTY,
                        null, false, true, false );
        documentPropertiesConfiguration.put( TRANSLATE_DOCUMENT_MANAGER_PROPERTY_KEY, translateManagerProperty );

        ConfigurationValueHolder translateCompanyProperty =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, TRANSLATE_COMPANY_DOCUMENT_PROPERTY,
                        null, false, true, false );
        documentPropertiesConfiguration.put( TRANSLATE_DOCUMENT_COMPANY_PROPERTY_KEY, translateCompanyProperty );

        ConfigurationValueHolder translateCategoryProperty =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, TRANSLATE_CATEGORY_DOCUMENT_PROPERTY,
                        null, false, true, false );
        documentPropertiesConfiguration.put( TRANSLATE_DOCUMENT_CATEGORY_PROPERTY_KEY, translateCategoryProperty );

        ConfigurationValueHolder translateKeywordsProperty =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, TRANSLATE_KEYWORDS_DOCUMENT_PROPERTY,
                        null, false, true, false );
        documentPropertiesConfiguration.put( TRANSLATE_DOCUMENT_KEYWORDS_PROPERTY_KEY, translateKeywordsProperty );

        ConfigurationValueHolder translateCommentsProperty =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, TRANSLATE_COMMENTS_DOCUMENT_PROPERTY,
                        null, false, true, false );
        documentPropertiesConfiguration.put( TRANSLATE_DOCUMENT_COMMENTS_PROPERTY_KEY, translateCommentsProperty );

        ConfigurationValueHolder translateCustomProperties =
                new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN, TRANSLATE_CUSTOM_DOCUMENT_PROPERTIES,
                        null, false, true, false );
        documentPropertiesConfiguration.put( TRANSLATE_DOCUMENT_CUSTOM_PROPERTIES_KEY, translateCustomProperties );

        return documentPropertiesConfiguration;
    }

    /**
     * Runs the font mapping checks on the already merged configuration. Each check throws a
     * RuntimeException and does not return a status.
     */
    private static void checkConfigurationValidity(
            Configuration configuration,
            Map<String, LinkedList<Object>> customFontMappingConfigEntries ) {
        checkFontMappingSetup( configuration, customFontMappingConfigEntries );
    }

    /**
     * Checks the switches before the entries. If both mappings are on, that error is reported even
     * when some recorded entries are also invalid.
     */
    private static void checkFontMappingSetup(
            Configuration configuration,
            Map<String, LinkedList<Object>> customFontMappingConfigEntries ) {
        checkMappingVeracity( configuration );
        checkCustomMappingDefinitions( customFontMappingConfigEntries );
    }

    /**
     * Both flags start as false, so a configuration without the pair of keys for the current file
     * kind passes unchecked. This includes the Pptx and Excel defaults, and any file kind other
     * than WORD or POWERPOINT.
     */
    private static void checkMappingVeracity( Configuration configuration ) {
        boolean defaultFontMappingValue = false;
        boolean customFontMappingValue = false;

        // The containsKey guards are needed because getBoolean without a default throws when the
        // key is missing. Both keys must be present before either one is read.
        if ( FontUtils.getFileKind() == FontUtils.FontMappingFile.WORD
                && configuration.containsKey( WORD_DEFAULT_FONT_MAPPING_KEY )
                && configuration.containsKey( WORD_CUSTOM_FONT_MAPPING_KEY ) ) {
            defaultFontMappingValue = configuration.getBoolean( WORD_DEFAULT_FONT_MAPPING_KEY );
            customFontMappingValue = configuration.getBoolean( WORD_CUSTOM_FONT_MAPPING_KEY );
        }
        else if ( FontUtils.getFileKind() == FontUtils.FontMappingFile.POWERPOINT
                && configuration.containsKey( POWERPOINT_DEFAULT_FONT_MAPPING_KEY )
                && configuration.containsKey( POWERPOINT_CUSTOM_FONT_MAPPING_KEY ) ) {
            defaultFontMappingValue = configuration.getBoolean( POWERPOINT_DEFAULT_FONT_MAPPING_KEY );
            customFontMappingValue = configuration.getBoolean( POWERPOINT_CUSTOM_FONT_MAPPING_KEY );
        }

        // For example, with the Word defaults (default "true", custom "false") and an incoming
        // configuration that sets only word.customFontMapping to true, the merged flags are true
        // and true, so this throws message ".73". The incoming configuration must also set the
        // default mapping to false.
        if ( defaultFontMappingValue && customFontMappingValue ) {
            throw new RuntimeException( Messages.getString( "OfficeConfigurationHelper.73" ) );
        }
    }

    /**
     * Checks only the entries that addConfiguration accepted. An empty map passes, and
     * initializeCustomFontMapping decides whether emptiness is an error.
     */
    private static void checkCustomMappingDefinitions(
            Map<String, LinkedList<Object>> customFontMappingConfigEntries ) {
        for ( String key : customFontMappingConfigEntries.keySet() ) {
            LinkedList<Object> configValues = customFontMappingConfigEntries.get( key );

            // An entry fails when its value list is null, empty, or holds exactly one element that
            // is an empty String. A single non-empty value or several values pass, even if one of
            // several is empty.
            if ( configValues == null
                    || configValues.isEmpty()
                    || configValues.size() == 1 && ( (String)configValues.get( 0 ) ).isEmpty() ) {
                // The failing key is passed to String.format together with the message pattern, so
                // the error names the entry. Because a LinkedHashMap is iterated, it is the first
                // failing key in incoming order.
                throw new RuntimeException( String.format( Messages.getString( "OfficeConfigurationHelper.75" ),
                        key ) );
            }
        }
    }

    /**
     * Activates custom fonts only when the custom switch for the current file kind reads true
     * after the merge. Otherwise CustomFontsMap is left untouched and the recorded entries are
     * discarded.
     */
    private static void initializeCustomFontMapping(
            Configuration configuration,
            Map<String, LinkedList<Object>> customFontMappingConfigEntries ) {
        // As in addConfiguration, && binds tighter than ||, giving one Word alternative and one
        // PowerPoint alternative. Each is guarded by containsKey so that getBoolean never reads a
        // missing key.
        if ( FontUtils.getFileKind() == FontUtils.FontMappingFile.WORD
                && configuration.containsKey( WORD_CUSTOM_FONT_MAPPING_KEY )
                && configuration.getBoolean( WORD_CUSTOM_FONT_MAPPING_KEY )
                || FontUtils.getFileKind() == FontUtils.FontMappingFile.POWERPOINT
                        && configuration.containsKey( POWERPOINT_CUSTOM_FONT_MAPPING_KEY )
                        && configuration.getBoolean( POWERPOINT_CUSTOM_FONT_MAPPING_KEY ) ) {
            // Custom mapping switched on with no accepted entries is an error. This also happens
            // when the entries arrived but were iterated before the switch had been merged into
            // currentConfiguration.
            if ( customFontMappingConfigEntries.isEmpty() ) {
                throw new RuntimeException( Messages.getString( "OfficeConfigurationHelper.74" ) );
            }
            // Receives the same map that passed checkCustomMappingDefinitions, so every entry
            // handed over has at least one usable value.
            CustomFontsMap.initialize( customFontMappingConfigEntries );
        }
    }

    /**
     * Public and static, so it can also be called apart from addConfiguration. It sets a
     * process-wide flag on FontAttributes that later font handling reads.
     */
    public static void checkCharacterSpacingNormalization( Configuration currentConfiguration ) {
        if ( currentConfiguration != null
                && currentConfiguration.containsKey( WORD_NORMALIZE_CHARACTER_SPACING_KEY ) ) {
            FontAttributes.setNormalizeCharacterSpacing(
                    currentConfiguration.getBoolean( WORD_NORMALIZE_CHARACTER_SPACING_KEY ) );
        }
        else {
            // A null configuration or one without the Word spacing key resets the flag to false
            // rather than keeping its previous value, so the result depends only on the
            // configuration passed in.
            FontAttributes.setNormalizeCharacterSpacing( false );
        }
    }
}
