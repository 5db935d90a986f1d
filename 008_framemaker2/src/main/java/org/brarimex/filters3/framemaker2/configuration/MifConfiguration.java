/*
 * Holds the FrameMaker "mif." filter settings as fields, each with a default set in the
 * constructor, and converts them to and from Apache Commons Configuration key/value form.
 * getDefaultConfiguration separately describes every setting (type, label, allowed values,
 * default) for callers that need to present or validate settings, using the same keys.
 * importApacheCommonsConfiguration overwrites only the fields whose keys are present, so calling
 * it on a new instance layers the supplied values over the defaults, and
 * exportAsApacheCommonsConfiguration writes every field back as strings. Regex fragments collect
 * in a buffer through addRegex, joined as alternatives, and getRegex compiles that buffer when
 * asked. The number-extraction flag is the only setting exchanged under a non-"mif." key, as a
 * token handling type.
 */
package org.brarimex.filters3.framemaker2.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.extraction.TokenHandlingEnum;
import org.brarimex.filters3.filterservice.ConfigurationTypesEnum;
import org.brarimex.filters3.filterservice.ConfigurationValueHolder;

/**
 * The target container class for the FrameMaker configuration settings
 */
public class MifConfiguration {
    /**
     * Property keys used both as the map keys in getDefaultConfiguration and as the keys read and
     * written in the Commons Configuration form; changing one changes which stored entries this
     * class recognises.
     */
    public static final String EXTRACT_CROSS_REFERENCE_DEFINITIONS_KEY = "mif.extractCrossReferenceDefinitions";
    public static final String EXTRACT_HIDDEN_CONDITIONAL_TEXT_KEY = "mif.extractHiddenConditionalText";
    public static final String EXTRACT_INDEX_MARKERS_KEY = "mif.extractIndexMarkers";
    public static final String EXTRACT_REFERENCE_PAGES_KEY = "mif.extractReferencePages";
    public static final String EXTRACT_VARIABLES_KEY = "mif.extractVariables";
    public static final String EXTRACT_AUTO_NUMBER_FORMATTING_KEY = "mif.extractAutonumberFormatting";
    public static final String EXTRACT_MASTER_PAGES_KEY = "mif.extractMasterPages";
    public static final String BREAK_PARAGRAPH_ON_HARD_RETURN_KEY = "mif.breakParagraphOnHardReturn";
    public static final String EXTRACT_TAB_AS_TAG_KEY = "mif.extractTabAsTag";
    public static final String EXTRACT_TEXT_INSET_KEY = "mif.extractTextInset";
    public static final String INDEX_MARKER_SEGMENTATION_STRATEGY_KEY = "mif.indexMarkerSegmentationStrategy";
    public static final String EXTRACT_HEADER_FOOTER_MARKERS_KEY = "mif.extractHeaderFooterMarkers";
    public static final String EXCLUDE_UNNECESSARY_CONTENT_KEY = "mif.excludeUnnecessaryContent";
    public static final String EXTRACT_CROSS_REFERENCE_CONTENT_KEY = "mif.extractCrossReferenceContent";
    public static final String NORMALIZE_SPECIAL_SPACES_KEY = "mif.normalizeSpecialSpaces";
    public static final String REGEX_KEY = "mif.regexp";

    /**
     * Human-readable labels passed to ConfigurationValueHolder with each key in
     * getDefaultConfiguration; nothing in this class looks settings up by these strings.
     */
    public static final String EXTRACT_CROSS_REFERENCE_DEFINITIONS = "Extract cross reference definitions";
    public static final String EXTRACT_HIDDEN_CONDITIONAL_TEXT = "Extract hidden conditional text";
    public static final String EXTRACT_INDEX_MARKERS = "Extract index markers";
    public static final String EXTRACT_REFERENCE_PAGES = "Extract reference pages";
    public static final String INDEX_MARKER_SEGMENTATION_STRATEGY = "Index marker segmentation strategy";
    public static final String EXTRACT_VARIABLES = "Extract variables";
    public static final String EXTRACT_AUTO_NUMBER_FORMATTING = "Extract auto-number formatting";
    public static final String EXTRACT_MASTER_PAGES = "Extract master pages";
    public static final String BREAK_PARAGRAPH_ON_HARD_RETURN = "Break paragraph on hard return";
    public static final String EXTRACT_TAB_AS_TAG = "Extract tab as tag";
    public static final String EXTRACT_TEXT_INSET = "Extract text inset";
    public static final String EXTRACT_HEADER_FOOTER_MARKERS = "Extract header/footer markers";
    public static final String EXCLUDE_UNNECESSARY_CONTENT = "Exclude untranslatable elements from segment boundaries";
    public static final String EXTRACT_CROSS_REFERENCE_CONTENT = "Extract cross reference content";
    public static final String NORMALIZE_SPECIAL_SPACES = "Normalize special spaces";
    public static final String REGEX = "Regex";

    /**
     * Characters addRegex uses to wrap each fragment in its own group and to join fragments as
     * alternatives.
     */
    private static final char CLOSE_PARENTHESES = ')';
    private static final char OPEN_PARENTHESES = '(';
    private static final char OR_PATTERN = '|';

    /**
     * Setting values: each is initialised by the constructor, may be changed by its setter or by
     * importApacheCommonsConfiguration, and is read back by exportAsApacheCommonsConfiguration.
     */
    private boolean _breakParagraphOnHardReturn;
    private boolean _excludeUnnecessaryContent;
    private boolean _extractAutonumberFormatting;
    private boolean _extractCrossReferenceContent;
    private boolean _extractCrossReferenceDefinitions;
    private boolean _extractHeaderFooterMarkers;
    private boolean _extractHiddenConditionalText;
    private boolean _extractIndexMarkers;
    private boolean _extractMasterPages;
    /**
     * Unlike the other flags, this one has no "mif." key and no entry in getDefaultConfiguration;
     * it travels as a token handling type under "extraction.tokens.extract".
     */
    private boolean _extractNumbers;
    private boolean _extractReferencePages;
    private boolean _extractTabAsTag;
    private boolean _extractTextInset;
    private boolean _normalizeSpecialSpaces;
    /**
     * Enum-valued settings are held as constants here but exchanged as their value() strings, both
     * in the default map and in the Commons Configuration form.
     */
    private IndexMarkerSegmentationStrategy _indexMarkerSegmentationStrategy;
    private VariableExtractionType _extractVariables;
    /**
     * Records whether the buffer already holds a fragment, so addRegex knows whether to put '|'
     * before the next one.
     */
    private boolean _firstRegexWritten;
    /**
     * Accumulates every fragment added to this instance; nothing in this class clears or replaces
     * it.
     */
    private StringBuffer _regexBuffer;

    /**
     * Each default matches the one getDefaultConfiguration gives for the same key, and
     * _extractNumbers starts on. With the buffer empty, getRegex returns null until addRegex is
     * called.
     */
    public MifConfiguration() {
        _extractCrossReferenceDefinitions = true;
        _extractHiddenConditionalText = false;
        _extractIndexMarkers = true;
        _extractReferencePages = false;
        _extractVariables = VariableExtractionType.USED;
        _extractMasterPages = false;
        _extractAutonumberFormatting = true;
        _breakParagraphOnHardReturn = true;
        _extractTabAsTag = false;
        _extractNumbers = true;
        _extractTextInset = false;
        _indexMarkerSegmentationStrategy = IndexMarkerSegmentationStrategy.TAG;
        _extractHeaderFooterMarkers = true;
        _excludeUnnecessaryContent = false;
        _extractCrossReferenceContent = true;
        _normalizeSpecialSpaces = true;
        _regexBuffer = new StringBuffer();
        _firstRegexWritten = false;
    }

    /**
     * Builds a new description map on every call, one ConfigurationValueHolder per "mif." setting
     * holding its type, label, allowed values (null for the booleans and the free-form regex) and
     * default. The LinkedHashMap keeps insertion order, so iterating the result gives the settings
     * in the order they are put below, not the order the key constants are declared; for example,
     * the segmentation strategy follows the index markers entry.
     */
    public static Map<String, ConfigurationValueHolder> getDefaultConfiguration() {
        Map<String, ConfigurationValueHolder> config = new LinkedHashMap<>();
        ConfigurationValueHolder extractCrossReferenceDefinitions = new ConfigurationValueHolder(
                ConfigurationTypesEnum.BOOLEAN, EXTRACT_CROSS_REFERENCE_DEFINITIONS, null, true, true, false);
        config.put(EXTRACT_CROSS_REFERENCE_DEFINITIONS_KEY, extractCrossReferenceDefinitions);
        ConfigurationValueHolder extractHiddenConditionalText = new ConfigurationValueHolder(
                ConfigurationTypesEnum.BOOLEAN, EXTRACT_HIDDEN_CONDITIONAL_TEXT, null, false, true, false);
        config.put(EXTRACT_HIDDEN_CONDITIONAL_TEXT_KEY, extractHiddenConditionalText);
        ConfigurationValueHolder extractIndexMarkers = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
                EXTRACT_INDEX_MARKERS, null, true, true, false);
        config.put(EXTRACT_INDEX_MARKERS_KEY, extractIndexMarkers);

        // The allowed values are the value() strings of every strategy constant, in declaration
        // order, and TAG's string is the default; a constant added to the enum is offered here
        // with no other change.
        List<String> strategyAllowedValues = new ArrayList<>(IndexMarkerSegmentationStrategy.values().length);
        for (IndexMarkerSegmentationStrategy strategy : IndexMarkerSegmentationStrategy.values()) {
            strategyAllowedValues.add(strategy.value());
        }
        ConfigurationValueHolder indexMarkersSegmentationStrategy = new ConfigurationValueHolder(
                ConfigurationTypesEnum.STRING, INDEX_MARKER_SEGMENTATION_STRATEGY, strategyAllowedValues,
                IndexMarkerSegmentationStrategy.TAG.value(), true, false);
        config.put(INDEX_MARKER_SEGMENTATION_STRATEGY_KEY, indexMarkersSegmentationStrategy);

        // Built the same way, this gives the list "all", "used", "none" in that order, with "used"
        // as the default.
        List<String> variableAllowedValues = new ArrayList<>(VariableExtractionType.values().length);
        for (VariableExtractionType variableExtractionType : VariableExtractionType.values()) {
            variableAllowedValues.add(variableExtractionType.value());
        }
        ConfigurationValueHolder extractVariables = new ConfigurationValueHolder(ConfigurationTypesEnum.STRING,
                EXTRACT_VARIABLES, variableAllowedValues, VariableExtractionType.USED.value(), true, false);
        config.put(EXTRACT_VARIABLES_KEY, extractVariables);
        ConfigurationValueHolder extractAutonumberFormatting = new ConfigurationValueHolder(
                ConfigurationTypesEnum.BOOLEAN, EXTRACT_AUTO_NUMBER_FORMATTING, null, true, true, false);
        config.put(EXTRACT_AUTO_NUMBER_FORMATTING_KEY, extractAutonumberFormatting);
        ConfigurationValueHolder extractMasterPages = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
                EXTRACT_MASTER_PAGES, null, false, true, false);
        config.put(EXTRACT_MASTER_PAGES_KEY, extractMasterPages);
        ConfigurationValueHolder breakParagraphOnHardReturn = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
                BREAK_PARAGRAPH_ON_HARD_RETURN, null, true, true, false);
        config.put(BREAK_PARAGRAPH_ON_HARD_RETURN_KEY, breakParagraphOnHardReturn);
        ConfigurationValueHolder extractTabAsTag = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
                EXTRACT_TAB_AS_TAG, null, false, true, false);
        config.put(EXTRACT_TAB_AS_TAG_KEY, extractTabAsTag);
        ConfigurationValueHolder extractTextInset = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
                EXTRACT_TEXT_INSET, null, false, true, false);
        config.put(EXTRACT_TEXT_INSET_KEY, extractTextInset);
        ConfigurationValueHolder extractHeaderFooterMarkers = new ConfigurationValueHolder(
                ConfigurationTypesEnum.BOOLEAN, EXTRACT_HEADER_FOOTER_MARKERS, null, true, true, false);
        config.put(EXTRACT_HEADER_FOOTER_MARKERS_KEY, extractHeaderFooterMarkers);
        ConfigurationValueHolder excludeUnnecessaryContent = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
                EXCLUDE_UNNECESSARY_CONTENT, null, false, true, false);
        config.put(EXCLUDE_UNNECESSARY_CONTENT_KEY, excludeUnnecessaryContent);
        ConfigurationValueHolder extractCrossReferenceContent = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
                EXTRACT_CROSS_REFERENCE_CONTENT, null, true, true, false);
        config.put(EXTRACT_CROSS_REFERENCE_CONTENT_KEY, extractCrossReferenceContent);
        ConfigurationValueHolder normalizeSpecialSpaces = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
                NORMALIZE_SPECIAL_SPACES, null, true, true, false);
        config.put(NORMALIZE_SPECIAL_SPACES_KEY, normalizeSpecialSpaces);
        ConfigurationValueHolder extractReferencePages = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
                EXTRACT_REFERENCE_PAGES, null, false, true, false);
        config.put(EXTRACT_REFERENCE_PAGES_KEY, extractReferencePages);
        // The empty default matches an empty buffer: getRegex returns null for it, and
        // importApacheCommonsConfiguration skips blank values, so this default never adds a
        // fragment.
        ConfigurationValueHolder regexp = new ConfigurationValueHolder(ConfigurationTypesEnum.STRING, REGEX, null, "",
                true, false);
        config.put(REGEX_KEY, regexp);
        return config;
    }

    /**
     * Appends one fragment as a parenthesised group, separated from earlier fragments by '|', so
     * the compiled pattern matches wherever any fragment matches. Example: addRegex("a+") then
     * addRegex("\\d") leaves "(a+)|(\\d)" in the buffer. Fragments are not checked here; a
     * malformed one only fails when getRegex compiles the buffer, and Pattern.compile then throws
     * PatternSyntaxException.
     */
    public void addRegex(String regex) {
        StringBuffer regexBuffer = getRegexBuffer();
        // Only the first call sets the flag without a separator; every later call prefixes '|', so
        // the buffer never starts with '|'.
        if (isFirstRegexWritten()) {
            regexBuffer.append(OR_PATTERN);
        } else {
            setFirstRegexWritten(true);
        }
        // Wrapping keeps a fragment's own alternatives from merging with its neighbours: "a|b"
        // then "c" gives "(a|b)|(c)". An empty fragment still adds "()", which makes the buffer
        // non-empty.
        regexBuffer.append(OPEN_PARENTHESES).append(regex).append(CLOSE_PARENTHESES);
    }

    /**
     * Compiles the whole buffer again on each call, so callers get a new Pattern every time; null
     * means no fragment was ever added. After addRegex("") the buffer is "()", so a pattern
     * matching the empty string is returned instead of null.
     */
    public Pattern getRegex() {
        String regex = getRegexBuffer().toString();
        return regex.length() == 0 ? null : Pattern.compile(regex);
    }

    /**
     * Exports this MifConfiguration object as an apache commons Configuration.
     */
    public Configuration exportAsApacheCommonsConfiguration() {
        BaseConfiguration configuration = new BaseConfiguration();
        // keeps commons configuration from splitting values that contain the list delimiter
        configuration.setDelimiterParsingDisabled(true);

        // Number extraction goes out through getExtractionTokensExtractType as TIME_DATE_MEASURE
        // when on and NONE when off, under the shared token key rather than a "mif." key.
        configuration.addProperty("extraction.tokens.extract", getExtractionTokensExtractType().getValue());
        // Booleans are written as the strings "true" and "false", which getBoolean converts back
        // on import.
        configuration.addProperty(EXTRACT_CROSS_REFERENCE_DEFINITIONS_KEY,
                Boolean.toString(isExtractCrossReferenceDefinitions()));
        configuration.addProperty(EXTRACT_MASTER_PAGES_KEY, Boolean.toString(isExtractMasterPages()));
        configuration.addProperty(EXTRACT_HIDDEN_CONDITIONAL_TEXT_KEY,
                Boolean.toString(isExtractHiddenConditionalText()));
        configuration.addProperty(EXTRACT_INDEX_MARKERS_KEY, Boolean.toString(isExtractIndexMarkers()));
        configuration.addProperty(EXTRACT_REFERENCE_PAGES_KEY, Boolean.toString(isExtractReferencePages()));
        // Enum settings are written as their value() strings, and the import maps them back with
        // each enum's getType.
        configuration.addProperty(EXTRACT_VARIABLES_KEY, getExtractVariables().value());
        configuration.addProperty(EXTRACT_AUTO_NUMBER_FORMATTING_KEY,
                Boolean.toString(isExtractAutonumberFormatting()));
        configuration.addProperty(BREAK_PARAGRAPH_ON_HARD_RETURN_KEY,
                Boolean.toString(isBreakParagraphOnHardReturn()));
        configuration.addProperty(EXTRACT_TAB_AS_TAG_KEY, Boolean.toString(isExtractTabAsTag()));
        configuration.addProperty(EXTRACT_TEXT_INSET_KEY, Boolean.toString(isExtractTextInset()));
        configuration.addProperty(INDEX_MARKER_SEGMENTATION_STRATEGY_KEY, getIndexMarkerSegmentationStrategy().value());
        configuration.addProperty(EXTRACT_HEADER_FOOTER_MARKERS_KEY, Boolean.toString(isExtractHeaderFooterMarkers()));
        configuration.addProperty(EXCLUDE_UNNECESSARY_CONTENT_KEY, Boolean.toString(isExcludeUnnecessaryContent()));
        configuration.addProperty(EXTRACT_CROSS_REFERENCE_CONTENT_KEY,
                Boolean.toString(isExtractCrossReferenceContent()));
        configuration.addProperty(NORMALIZE_SPECIAL_SPACES_KEY, Boolean.toString(isNormalizeSpecialSpaces()));
        // The regex goes out as the joined, parenthesised buffer, e.g. "(a+)|(b)". Importing that
        // into a new instance wraps it once more as "((a+)|(b))", which matches the same strings.
        configuration.addProperty(REGEX_KEY, getRegexBuffer().toString());
        return configuration;
    }

    public VariableExtractionType getExtractVariables() {
        return _extractVariables;
    }

    public IndexMarkerSegmentationStrategy getIndexMarkerSegmentationStrategy() {
        return _indexMarkerSegmentationStrategy;
    }

    /**
     * Overlays only the settings whose keys are present; a missing key leaves the field as it was.
     * A null configuration changes nothing.
     */
    public void importApacheCommonsConfiguration(Configuration configuration) {
        if (configuration != null) {
            // With a null default, getBoolean returns null for a missing key, which is how
            // presence is detected; a stored value that Commons Configuration cannot convert to a
            // boolean makes it throw a conversion exception instead.
            Boolean extractCrossReferenceDefinitions = configuration
                    .getBoolean(EXTRACT_CROSS_REFERENCE_DEFINITIONS_KEY, null);
            if (extractCrossReferenceDefinitions != null) {
                setExtractCrossReferenceDefinitions(extractCrossReferenceDefinitions);
            }

            Boolean extractHiddenConditionalText = configuration.getBoolean(EXTRACT_HIDDEN_CONDITIONAL_TEXT_KEY, null);
            if (extractHiddenConditionalText != null) {
                setExtractHiddenConditionalText(extractHiddenConditionalText);
            }

            Boolean extractIndexMarkers = configuration.getBoolean(EXTRACT_INDEX_MARKERS_KEY, null);
            if (extractIndexMarkers != null) {
                setExtractIndexMarkers(extractIndexMarkers);
            }

            Boolean extractReferencePages = configuration.getBoolean(EXTRACT_REFERENCE_PAGES_KEY, null);
            if (extractReferencePages != null) {
                setExtractReferencePages(extractReferencePages);
            }

            String extractVariables = configuration.getString(EXTRACT_VARIABLES_KEY, null);
            if (extractVariables != null) {
                // getType matches case-insensitively against the value() strings and returns null
                // when nothing matches; that result is stored as returned.
                setExtractVariables(VariableExtractionType.getType(extractVariables));
            }

            Boolean extractMasterPages = configuration.getBoolean(EXTRACT_MASTER_PAGES_KEY, null);
            if (extractMasterPages != null) {
                setExtractMasterPages(extractMasterPages);
            }

            Boolean extractAutonumberFormatting = configuration.getBoolean(EXTRACT_AUTO_NUMBER_FORMATTING_KEY, null);
            if (extractAutonumberFormatting != null) {
                setExtractAutonumberFormatting(extractAutonumberFormatting);
            }

            Boolean breakParagraphOnHardReturn = configuration.getBoolean(BREAK_PARAGRAPH_ON_HARD_RETURN_KEY, null);
            if (breakParagraphOnHardReturn != null) {
                setBreakParagraphOnHardReturn(breakParagraphOnHardReturn);
            }

            Boolean extractTabAsTag = configuration.getBoolean(EXTRACT_TAB_AS_TAG_KEY, null);
            if (extractTabAsTag != null) {
                setExtractTabAsTag(extractTabAsTag);
            }

            // Read from the shared token key; any value naming a TokenHandlingEnum constant other
            // than NONE turns number extraction on.
            String extractNumbers = configuration.getString("extraction.tokens.extract", null);
            if (extractNumbers != null) {
                setExtractNumbers(getExtractNumbersByTokenHandlingType(extractNumbers));
            }

            Boolean extractTextInset = configuration.getBoolean(EXTRACT_TEXT_INSET_KEY, null);
            if (extractTextInset != null) {
                setExtractTextInset(extractTextInset);
            }

            String indexMarkerSegmentationStrategy = configuration.getString(INDEX_MARKER_SEGMENTATION_STRATEGY_KEY, null);
            if (indexMarkerSegmentationStrategy != null) {
                // The strategy string is converted by IndexMarkerSegmentationStrategy.getType and
                // stored as returned.
                setIndexMarkerSegmentationStrategy(IndexMarkerSegmentationStrategy.getType(indexMarkerSegmentationStrategy));
            }

            Boolean extractHeaderFooterMarkers = configuration.getBoolean(EXTRACT_HEADER_FOOTER_MARKERS_KEY, null);
            if (extractHeaderFooterMarkers != null) {
                setExtractHeaderFooterMarkers(extractHeaderFooterMarkers);
            }

            Boolean excludeUnnecessaryContent = configuration.getBoolean(EXCLUDE_UNNECESSARY_CONTENT_KEY, null);
            if (excludeUnnecessaryContent != null) {
                setExcludeUnnecessaryContent(excludeUnnecessaryContent);
            }

            Boolean extractCrossReferenceContent = configuration.getBoolean(EXTRACT_CROSS_REFERENCE_CONTENT_KEY, null);
            if (extractCrossReferenceContent != null) {
                setExtractCrossReferenceContent(extractCrossReferenceContent);
            }

            Boolean normalizeSpecialSpaces = configuration.getBoolean(NORMALIZE_SPECIAL_SPACES_KEY, null);
            if (normalizeSpecialSpaces != null) {
                setNormalizeSpecialSpaces(normalizeSpecialSpaces);
            }

            // A missing or blank regex is skipped. A present one goes through addRegex, so it
            // becomes another alternative next to any fragments already in the buffer instead of
            // replacing them; importing twice adds two groups.
            String regex = configuration.getString(REGEX_KEY, null);
            if (StringUtils.isNotBlank(regex)) {
                addRegex(regex);
            }
        }
    }

    public boolean isBreakParagraphOnHardReturn() {
        return _breakParagraphOnHardReturn;
    }

    public boolean isExcludeUnnecessaryContent() {
        return _excludeUnnecessaryContent;
    }

    public boolean isExtractAutonumberFormatting() {
        return _extractAutonumberFormatting;
    }

    public boolean isExtractCrossReferenceContent() {
        return _extractCrossReferenceContent;
    }

    public boolean isExtractCrossReferenceDefinitions() {
        return _extractCrossReferenceDefinitions;
    }

    public boolean isExtractHeaderFooterMarkers() {
        return _extractHeaderFooterMarkers;
    }

    public boolean isExtractHiddenConditionalText() {
        return _extractHiddenConditionalText;
    }

    public boolean isExtractIndexMarkers() {
        return _extractIndexMarkers;
    }

    public boolean isExtractMasterPages() {
        return _extractMasterPages;
    }

    public boolean isExtractNumbers() {
        return _extractNumbers;
    }

    public boolean isExtractReferencePages() {
        return _extractReferencePages;
    }

    public boolean isExtractTabAsTag() {
        return _extractTabAsTag;
    }

    public boolean isExtractTextInset() {
        return _extractTextInset;
    }

    public boolean isNormalizeSpecialSpaces() {
        return _normalizeSpecialSpaces;
    }

    /**
     * The parameter is a Boolean unboxed into a primitive field, so passing null throws
     * NullPointerException.
     */
    public void setBreakParagraphOnHardReturn(Boolean breakParagraphOnHardReturn) {
        _breakParagraphOnHardReturn = breakParagraphOnHardReturn;
    }

    public void setExcludeUnnecessaryContent(boolean excludeUnnecessaryContent) {
        _excludeUnnecessaryContent = excludeUnnecessaryContent;
    }

    public void setExtractAutonumberFormatting(boolean extractAutonumberFormatting) {
        _extractAutonumberFormatting = extractAutonumberFormatting;
    }

    public void setExtractCrossReferenceContent(boolean extractCrossReferenceContent) {
        _extractCrossReferenceContent = extractCrossReferenceContent;
    }

    public void setExtractCrossReferenceDefinitions(boolean extractCrossReferenceDefinitions) {
        _extractCrossReferenceDefinitions = extractCrossReferenceDefinitions;
    }

    public void setExtractHeaderFooterMarkers(boolean extractHeaderFooterMarkers) {
        _extractHeaderFooterMarkers = extractHeaderFooterMarkers;
    }

    public void setExtractHiddenConditionalText(boolean extractHiddenConditionalText) {
        _extractHiddenConditionalText = extractHiddenConditionalText;
    }

    public void setExtractIndexMarkers(boolean extractIndexMarkers) {
        _extractIndexMarkers = extractIndexMarkers;
    }

    public void setExtractMasterPages(boolean extractMasterPages) {
        _extractMasterPages = extractMasterPages;
    }

    /**
     * Set during import from the token handling type, or directly by callers.
     */
    public void setExtractNumbers(boolean extractNumbers) {
        _extractNumbers = extractNumbers;
    }

    public void setExtractReferencePages(boolean extractReferencePages) {
        _extractReferencePages = extractReferencePages;
    }

    /**
     * Like setBreakParagraphOnHardReturn, this unboxes a Boolean, so null throws
     * NullPointerException.
     */
    public void setExtractTabAsTag(Boolean extractTabAsTag) {
        _extractTabAsTag = extractTabAsTag;
    }

    public void setExtractTextInset(boolean extractTextInset) {
        _extractTextInset = extractTextInset;
    }

    /**
     * Accepts null, including getType's null for an unmatched string; getExtractVariables then
     * returns null.
     */
    public void setExtractVariables(VariableExtractionType extractVariables) {
        _extractVariables = extractVariables;
    }

    public void setIndexMarkerSegmentationStrategy(IndexMarkerSegmentationStrategy indexMarkerSegmentationStrategy) {
        _indexMarkerSegmentationStrategy = indexMarkerSegmentationStrategy;
    }

    public void setNormalizeSpecialSpaces(boolean normalizeSpecialSpaces) {
        _normalizeSpecialSpaces = normalizeSpecialSpaces;
    }

    /**
     * Maps the flag onto the two token handling types written on export: true gives
     * TIME_DATE_MEASURE and false gives NONE.
     */
    private TokenHandlingEnum getExtractionTokensExtractType() {
        if (isExtractNumbers()) {
            return TokenHandlingEnum.TIME_DATE_MEASURE;
        } else {
            return TokenHandlingEnum.NONE;
        }
    }

    private boolean getExtractNumbersByTokenHandlingType(String extractNumbers) {
        // Upper-cases with Locale.ROOT so the result does not depend on the default locale, then
        // resolves the constant by name; valueOf throws IllegalArgumentException for a name with
        // no constant. Example: "none" gives NONE and false, while "time_date_measure" gives
        // TIME_DATE_MEASURE and true.
        return TokenHandlingEnum.valueOf(extractNumbers.toUpperCase(Locale.ROOT)) != TokenHandlingEnum.NONE;
    }

    private StringBuffer getRegexBuffer() {
        return _regexBuffer;
    }

    /**
     * Read only by addRegex to decide whether a separator is needed.
     */
    private boolean isFirstRegexWritten() {
        return _firstRegexWritten;
    }

    private void setFirstRegexWritten(boolean firstRegexWritten) {
        _firstRegexWritten = firstRegexWritten;
    }
}
