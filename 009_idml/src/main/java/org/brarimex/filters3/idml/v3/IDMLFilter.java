package org.brarimex.filters3.idml.v3;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.filters3.extraction.ExtractionSupportFactory;
import org.brarimex.filters3.idml.Messages;
import org.brarimex.filters3.idml.SegmentInfoImpl;
import org.brarimex.filters3.idml.SegmentUrlCallback;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.configuration.Configurable;
import org.brarimex.foundation3.configuration.ConfigurationHelper;
import org.brarimex.foundation3.configuration.SystemConfigurable;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.io.zip.UnzipUtil;
import org.brarimex.foundation3.xliff.DefaultXliffBuilder;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.splitmerge.Unmerge;
import org.brarimex.foundation3.io.zip.ZipUtil;
import org.brarimex.foundation3.placeables.Placeable;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.XliffValidator;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;
import org.brarimex.foundation3.xml.XmlParser;
import org.brarimex.foundation3.xml.XmlUtils;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.TreeMap;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.ListUtils;
import org.dom4j.Node;
import java.util.regex.Matcher;
import org.dom4j.ProcessingInstruction;
import org.brarimex.foundation3.placeables.BreakPlaceableType;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.xliff.placeables.XliffPlaceableContentBuilder;
import java.util.Objects;
import java.util.Optional;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.UniversalPlaceable;
import org.brarimex.foundation3.xliff.PhantomTagConverter;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffWhitespace;
import java.util.LinkedHashMap;
import java.util.Set;
import org.dom4j.DocumentHelper;
import org.dom4j.util.NodeComparator;
import java.io.FileInputStream;
import java.io.InputStream;
import org.apache.commons.io.IOUtils;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.apache.commons.lang.mutable.MutableBoolean;
import org.brarimex.foundation3.placeables.BreakPlaceable;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import org.apache.commons.lang.ArrayUtils;
import org.dom4j.Text;

/**
 * This class implements a file filter for InDesign Markup Language (IDML)
 */
@SuppressWarnings("nls")
public abstract class IDMLFilter extends SystemConfigurable implements Configurable {
   /**
    * Datatype label returned by getDatatype; the XLIFF builder itself is given the literal "idml"
    * or "icml", chosen from the input file's extension.
    */
   private static final String DATATYPE = "idml";

   private static final String DATATYPE_ICML = "icml";

   private static final String UTF8 = "UTF8";

   /**
    * The version of this filter.
    */
   public static final String CURRENT_FILTER_VERSION = "3";

   private static final String SPACE = " ";

   /**
    * Configuration keys read by setConfiguration. A key missing from the merged configuration
    * leaves the matching field at its current value, so the field initializers further down act as
    * the defaults.
    */
   public static final String KEY_CONVERTER_VALIDATE = "filter.extractor.validate";
   public static final String KEY_CONVERTER_DEBUG = "filter.extractor.debug";
   public static final String KEY_CONVERTER_DEBUGFONTMAPPING = "filter.extractor.debugFontMapping";
   public static final String KEY_FONTMAPPINGFILE = "idml.fontmapping.file";
   public static final String KEY_EXTRACT_LOCKED_LAYERS = "idml.extractLockedLayers";
   public static final String KEY_EXTRACT_MASTER_SPREADS = "idml.extractMasterSpreads";
   public static final String KEY_EXTRACT_CUSTOM_BULLETS = "idml.extractCustomBullets";
   public static final String KEY_EXTRACT_HIDDEN_LAYERS = "idml.extractHiddenLayers";
   public static final String KEY_EXTRACTABLE_HIDDEN_LAYERS = "idml.extractableHiddenLayers";
   public static final String KEY_EXTRACT_DOCPROPS = "idml.extractDocumentProperties";
   public static final String KEY_EXTRACT_HIDDEN_TEXT = "idml.extractHiddenText";
   public static final String KEY_EXTRACT_BOOKMARKS = "idml.extractBookmarks";
   public static final String KEY_EXTRACT_CROSS_REFERENCE_FORMATS = "idml.extractCrossReferenceFormats";
   public static final String KEY_EXTRACT_ALT_TEXT = "idml.extractAltText";
   public static final String KEY_EXTRACT_INDEX_TOPICS = "idml.extractIndexTopics";
   public static final String KEY_EXTRACT_INDEX_STORIES = "idml.extractIndexStories";
   public static final String KEY_DETECT_INDEX_STORIES = "idml.detectIndexStories";
   public static final String KEY_DELETE_LEADING = "idml.deleteLeading";
   public static final String KEY_DELETE_TRACKING = "idml.deleteTracking";
   public static final String KEY_EXTERNAL_TAG_BR = "idml.br.set.external";
   public static final String KEY_TAB_STRATEGY = "idml.tab.strategy";
   public static final String KEY_2028_STRATEGY = "idml.2028.strategy";
   public static final String KEY_EXTRACT_TEXT_VARIABLES = "idml.extractTextVariables";
   public static final String KEY_INLINE_TAG_REGEX = "idml.inline-tag-regex";

   /**
    * Tab strategy values: "tag" turns each tab into a tab placeable in
    * writeTranslatableTextToContentBuilder, "break" splits the segment at tab runs in breakTabs,
    * and "none", the default, keeps tabs as plain text inside the segment.
    */
   public static final String STRATEGY_TAB_NONE = "none";
   public static final String STRATEGY_TAB_TAG = "tag";
   public static final String STRATEGY_TAB_BREAK = "break";
   /**
    * Strategy values for the line separator U+2028: "tag", the default, makes a line feed
    * placeable, "break" splits the segment at it in breakTabs, and "none" turns it into a space,
    * or drops it when the source locale is a Far East one.
    */
   public static final String STRATEGY_2028_NONE = "none";
   public static final String STRATEGY_2028_TAG = "tag";
   public static final String STRATEGY_2028_BREAK = "break";

   public static final String OPTION_EXTRACT_LOCKED_LAYERS = "extractLockedLayers";
   public static final String OPTION_EXTRACT_HIDDEN_LAYERS = "extractHiddenLayers";
   public static final String OPTION_EXTRACTABLE_HIDDEN_LAYERS = "extractableHiddenLayers";
   public static final String OPTION_EXTRACT_DOCPROPS = "extractDocumentProperties";
   public static final String OPTION_EXTRACT_HIDDEN_TEXT = "extractHiddenText";
   public static final String OPTION_EXTRACT_BOOKMARKS = "extractBookmarks";
   public static final String OPTION_EXTRACT_CROSS_REFERENCE_FORMATS = "extractCrossReferenceFormats";
   public static final String OPTION_EXTRACT_ALT_TEXT = "extractAltText";
   public static final String OPTION_EXTRACT_INDEX_TOPICS = "extractIndexTopics";
   public static final String OPTION_EXTRACT_INDEX_STORIES = "extractIndexStories";
   public static final String OPTION_DETECT_INDEX_STORIES = "detectIndexStories";
   public static final String OPTION_DELETE_LEADING = "deleteLeading";
   public static final String OPTION_DELETE_TRACKING = "deleteTracking";
   public static final String OPTION_EXTERNAL_TAG_BR = "brExternal";
   public static final String OPTION_TAB_STRATEGY = "tabStrategy";
   public static final String OPTION_2028_STRATEGY = "strategy2028";
   public static final String OPTION_EXTRACT_NUMBERS = "extractNumbers";
   public static final String OPTION_EXTRACT_TEXT_VARIABLE = "extractTextVariables";
   public static final String OPTION_EXTRACT_MASTER_SPREADS = "extractMasterSpreads";
   public static final String OPTION_EXTRACT_CUSTOM_BULLETS = "extractCustomBullets";

   /**
    * Part paths inside the unzipped package; the read and write helpers near the end of the class
    * use the same paths as string literals, so a change here alone does not move them.
    */
   private static final String DESIGNMAPXML = "designmap.xml";
   private static final String FONTSXML = "Resources/Fonts.xml";
   private static final String STYLESXML = "Resources/Styles.xml";
   private static final String METADATAXML = "META-INF/metadata.xml";
   /**
    * Names used when the target locale is Turkish and every CharacterStyleRange must carry a
    * Turkish AppliedLanguage; setAppliedLanguageForTurkishTargetLocale and the merge helpers spell
    * the same values out as literals.
    */
   public static final String APPLIED_LANGUAGE_ATTRIBUTE = "AppliedLanguage";
   public static final String CHARACTER_STYLE_RANGE_CTYPE = "x-CharacterStyleRange";
   public static final String TURKISH_APPLIED_LANGUAGE = "$ID/Turkish";

   /**
    * Bounds used for numeric values; these fields are not final, so any code in this class could
    * change them.
    */
   // Maximum double value
   private static double MAX_DOUBLE = 1000000.0d;
   // Minimum double value
   private static double MIN_DOUBLE = -1000000.0d;

   /**
    * Element and attribute names for text variables; writeTranslatableToContentBuilder shows the
    * ResultText value of a TextVariableInstance as the display text of its placeable.
    */
   private static final String RESULT_TEXT = "ResultText";
   private static final String TEXT_VARIABLE_INSTANCE = "TextVariableInstance";

   /**
    * Maps the BlockType of a non-custom cross reference building block to the display text of its
    * placeable in writeCrossReferenceFormat; a block type missing from this map gives a null
    * display text.
    */
   private static final Map<String, String> s_blockTypeDisplayTexts = new HashMap<String, String>();
   /**
    * Matches the whole trimmed Content of a hyperlink that is only a page number or a range, such
    * as "12", "12-15" or "3 7": groups of digits joined by single hyphen-like characters or a
    * space. isHyperlinkedNumber uses it both to detect index stories and to split index entries at
    * their page links.
    */
   private static final Pattern s_numberRangePatter;
   /**
    * Fonts whose short CharacterStyleRange runs are moved out of a segment by
    * simplifyTranslatableSegment1; isSymbolFont compares the applied font name with these entries
    * exactly. This fixed list is separate from symbolFonts, which is loaded from the font map file
    * and only guards font replacement.
    */
   private static String[] s_symbolFonts = {
         "Bookshelf Symbol 7",
         "Marlett",
         "MS Outlook",
         "MS Reference Specialty",
         "Symbol",
         "Webdings",
         "Wingdings",
         "Wingdings 2",
         "Wingdings 3"};

   static {
      s_blockTypeDisplayTexts.put("BookmarkNameBuildingBlock", "textAnchor");
      s_blockTypeDisplayTexts.put("ChapterNumberBuildingBlock", "chapNum");
      s_blockTypeDisplayTexts.put("CustomStringBuildingBlock", "text");
      s_blockTypeDisplayTexts.put("FileNameBuildingBlock", "filename");
      s_blockTypeDisplayTexts.put("FullParagraphBuildingBlock", "fullPara");
      s_blockTypeDisplayTexts.put("PageNumberBuildingBlock", "pageNum");
      s_blockTypeDisplayTexts.put("ParagraphNumberBuildingBlock", "paraNum");
      s_blockTypeDisplayTexts.put("ParagraphTextBuildingBlock", "paraText");

      s_numberRangePatter = Pattern.compile("\\d+([-\u2010\u2011\u2012\u2013\u2014\ufe58\ufe63\ufe0d ]\\d+)*", Pattern.DOTALL);
   }

   public static final String getDatatype() {
      return DATATYPE;
   }

   public static final String getDatatypeIcml() {
      return DATATYPE_ICML;
   }

   public SegmentUrlCallback getSegmentUrlCallback() {
      return segmentUrlCallback;
   }

   public void setSegmentUrlCallback(SegmentUrlCallback segmentUrlCallback) {
      this.segmentUrlCallback = segmentUrlCallback;
   }

   /**
    * Settings in effect; setConfiguration replaces it with the result of mergeConfigs and reads
    * every option field from it.
    */
   private Configuration _config = new BaseConfiguration();
   /**
    * Source locale for extraction support and break handling; on merge it is overwritten with the
    * source locale stored in the XliffDocument, if one was given.
    */
   private Locale _sourceLocale = Locale.US;
   /**
    * Target locale; it may stay null during extraction, and on merge it falls back to the source
    * locale when neither the setter nor the XliffDocument supplied one.
    */
   private Locale _targetLocale;
   private String _filename;
   // alignment data
   private XliffDocument _doc;
   /**
    * Result of the unmerge pass over the XliffDocument; every merge method asks it whether the
    * paragraph just taken from _paraIterator has an updated version. It is null when a paragraph
    * map was given instead of a document.
    */
   private Unmerge _unmerge;
   /**
    * Source of translated paragraphs during merge; every merge method consumes exactly one
    * paragraph, so it has to yield them in the order in which extraction created them.
    */
   private Iterator<XliffParagraph> _paraIterator;
   /**
    * Paragraph map from setXliffParagraphMap; the merge only checks that it is present, the
    * paragraphs themselves are read through _paraIterator.
    */
   private Map<String, XliffParagraph> _paragraphs;

   /**
    * Output path: the merged IDML or ICML file on merge, and the XLIFF file that validation saves
    * during extraction.
    */
   private String targetFile;
   // Temporary directory
   private String tempDirectory;

   // Listener
   private ProcessStatusListener listener = null;
   // Warning listener
   private ProcessStatusListener warningListener = null;

   private ExtractionSupportFactory extractionSupportFactory = new ExtractionSupportFactory();
   // conversions and inputs
   ExtractionSupport extractionSupport;

   /**
    * Set from filter.extractor.validate; when true, write saves the XLIFF to getTargetFile() right
    * away and throws if the validator reports any error.
    */
   private boolean validate = false;
   private boolean debug = false; // dumps diagnostics to stderr
   /**
    * Works like debug for the stderr trace of the main steps, and also enables the messages about
    * each font that is or is not replaced.
    */
   private boolean debugFontMapping = false;
   /**
    * XLIFF builder created anew by every write call; save and the write* helpers use it, so they
    * can only work after write has created it.
    */
   private DefaultXliffBuilder builder = null;

   /**
    * The field is reassigned rather than cleared: handleParagraph stores the simplified list in
    * it, mergeParagraph points it at each broken piece in turn, and calculateMaxTagCount counts
    * tags in whatever it holds at that moment.
    */
   private List<IDMLTag> translatableList = new ArrayList<IDMLTag>(); //Stores list of the tags that need to be translated.
   /**
    * Tags kept in front of the paragraph's translatable content: a leading Properties element and
    * whatever simplification moves out at the start. mergeParagraph writes them back unchanged
    * before the merged pieces.
    */
   private List<IDMLTag> translatablePrefixList = new ArrayList<IDMLTag>();
   /**
    * Tags moved out at the end of the paragraph by simplification; mergeParagraph writes them back
    * unchanged after the merged pieces.
    */
   private List<IDMLTag> translatableSuffixList = new ArrayList<IDMLTag>();
   /**
    * Element names handled as inline objects, filled by setExtractionRulesV3 at the start of each
    * run; such an element becomes a single placeable and is copied back from the story DOM on
    * merge.
    */
   private ArrayList<String> inlineObjectRules = new ArrayList<String>(); // inline true
   /**
    * First DestinationUniqueKey free for new preview hyperlink destinations; computed by
    * getMaxUniqueDestination in preview mode before any part changes.
    */
   private int maxUniqueDestination = 0;
   // counter for the XLIFF <x/> paragraph element
   private int xParagraphCt = 0;
   // maximum number of paragraph per <x/>
   private int paraPerPage = 0;

   /**
    * In preview mode mergeParagraph adds segment start and end markers, asks the URL callback for
    * each segment and records hyperlinks and bookmarks, which writeTranslatedIDMLDocument later
    * adds to designmap.xml.
    */
   private boolean isPreviewMode = false;
   /**
    * Passed to the hyperlink inserter so that it also records bookmarks while inserting preview
    * hyperlinks into merged paragraphs.
    */
   private boolean generatePreviewBookmarks = false;
   // Baseline font replacement data
   // File path of font mapping definition file
   private String fontMapFilename = null;
   /**
    * Result of isProcessFontmapping for the current merge; it guards the replacement of
    * AppliedFont values in styles and stories.
    */
   private boolean isProcessFontmapping = false;
   /**
    * Loaded from the symbol-font entries of the font map; a font named here is never replaced by
    * the target font family.
    */
   private ArrayList<String> symbolFonts = new ArrayList<String>(); //Store list of fonts that should not be localized
   /**
    * Loaded from the unmappable-style entries of the font map; an AppliedFont inside one of these
    * styles is never replaced.
    */
   private ArrayList<String> unmappableStyles = new ArrayList<String>(); //Store list of styles that should not be localized
   /**
    * Writing script numbers chosen by isProcessFontmapping; -1 means no group matched.
    * isFontReplaceable compares each font's WritingScript with the target value.
    */
   private int sourceLocaleWritingScript = -1;
   private int targetLocaleWritingScript = -1; //-1 means undefined value, any value >= 0 means defined
   /**
    * Name attribute of the target FontFamily found in the font map; AppliedFont texts are set to
    * it, and no font is replaced while it is blank.
    */
   private String targetLocaleDefaultFontFamilyName = null;
   // Default FontFamily element of the target locale, taken from the font map
   private Element targetLocaleDefaultFontFamilyElement = null;
   /**
    * For the paragraph being merged, one list per merged piece holding the XLIFF paragraph id
    * followed by its segment ids. It is cleared per paragraph and passed to the hyperlink inserter
    * in preview mode.
    */
   private List<List<String>> segmentIDs = new ArrayList<List<String>>();

   // Hyperlink insertion
   private HyperlinkInserter hyperlinkInserter = new HyperlinkInserter();

   /**
    * Segment id to URL, filled by insertHrefLinkTagToSegment and given to the hyperlink inserter
    * before it runs on each merged paragraph; it keeps growing across the whole file.
    */
   Map<String, String> callbackUrls = new HashMap<String, String>();
   /**
    * Cached parsed parts; the read helpers return the cached document when one is set, so edits
    * made by one section are seen by the next and written back together.
    * writeTranslatedIDMLDocument drops the designmap, styles and fonts caches at its end.
    */
   private Document designmapDocument = null;
   private Document fontsDocument = null;
   private Document stylesDocument = null;
   private Document metadataDocument = null;

   /**
    * Feature switches with their defaults; setConfiguration overwrites each one when its key is
    * present in the configuration.
    */
   private boolean isExtractHiddenLayers = false;
   private boolean isExtractLockedLayers = true;
   private boolean isExtractMasterSpreads = true;
   private boolean isExtractCustomBullets = false;
   private boolean isExtractDocProps = false;
   private boolean isExtractHiddenText = false;
   private boolean isExtractBookmarks = false;
   private boolean isExtractCrossReferenceFormats = false;
   private boolean isExtractAltText = false;
   private boolean isExtractIndexTopics = true;
   private boolean isExtractIndexStories = false;
   private boolean isDetectIndexStories = true;
   private boolean isDeleteLeading = false; // delete all leading settings
   private boolean isDeleteTracking = true; // delete all tracking settings
   // External tag and break configuration
   private boolean isExternalTagBr = true;
   private boolean isExtractTextVariable = false;

   /**
    * Optional pattern from idml.inline-tag-regex; each match inside segment text becomes a
    * standalone x-variable placeable instead of text.
    */
   private Pattern internalTagPattern = null;
   private String strategyTab = STRATEGY_TAB_NONE;
   private String strategy2028 = STRATEGY_2028_TAG;
   /**
    * Layer names, compared with each layer's Name attribute, that stay extractable even when the
    * layer is hidden; gatherVisibleStories shows how it combines with isExtractHiddenLayers.
    */
   private List<String> extractableHiddenLayers;
   /**
    * Story ids that designmap.xml names as the story of its index; rebuilt by gatherVisibleStories
    * before any story is checked with isIndexStory.
    */
   private List<String> indexStories;
   // Index story
   private boolean isIndexStory;

   /**
    * Pairing id shared by a start tag and its end tag, unique within one paragraph; initParagraph
    * resets it, so the first pair of every paragraph gets rid 1.
    */
   private int ridCount = 0;
   /**
    * Number of the last inline object found in the paragraph; objects are numbered 1, 2, ... in
    * document order, and mergeParagraph relies on that order to put them back.
    */
   private int objectCount = 0;
   /**
    * Last parse failure met while merging; merging goes on after it, and the error is thrown once
    * the output has been written.
    */
   private Throwable mergeException;

   /**
    * True until writeParagraph has written the first XLIFF paragraph of the current story.
    */
   private boolean firstParagraphInStory;

   private SegmentUrlCallback segmentUrlCallback = null;

   /**
    * Counter of the non-hidden segments, starting at 1.
    * Counter shared across all paragraphs of the file so preview hyperlinks get increasing
    * numbers; it starts at 1.
    */
   private final MutableInt segmentCounter = new MutableInt(1);
   /**
    * Helper used by insertHrefLinkTagToSegment; the constructor that takes a callback creates a
    * fresh one.
    */
   private SegmentUrlCallbackImpl callbackImpl = new SegmentUrlCallbackImpl();

   /**
    * Asks the URL callback for a segment URL and keeps the shared segment counter in step with the
    * non-hidden segments.
    */
   class SegmentUrlCallbackImpl {
      /**
       * Returns the URL the callback gives for the segment and its ordinal number, or null when no
       * callback is set or the segment is hidden.
       */
      String insertSegmentUrl(XliffSegment xliffSegment, int segmentOrdinalNumber) {
         if (getSegmentUrlCallback() != null && !xliffSegment.isHidden()) {
            return getSegmentUrlCallback().provideUrl(new SegmentInfoImpl(xliffSegment, segmentOrdinalNumber, true));
         }

         return null;
      }

      void incrementSegmentCounter(MutableInt segmentCounter, XliffSegment segment) {
         // hidden segments should not have their segment number incremented
         if (!segment.isHidden()) {
            segmentCounter.increment();
         }
      }
   }

   /**
    * Loads the default settings from the idml.properties resource through SystemConfigurable.
    */
   public IDMLFilter() {
      super("properties/idml/idml.properties");
   }

   public IDMLFilter(SegmentUrlCallback segmentUrlCallback) {
      this();
      this.segmentUrlCallback = segmentUrlCallback;
      this.callbackImpl = new SegmentUrlCallbackImpl();
   }

   @Override
   public Configuration getConfiguration() {
      return _config;
   }

   /**
    * Combines the given settings with the defaults via mergeConfigs and refreshes every option
    * field. Each lookup falls back to the field's current value, so an absent key keeps what an
    * earlier call or the initializer set.
    */
   @Override
   public void setConfiguration(Configuration userConfig) {
      _config = mergeConfigs(userConfig);
      validate = _config.getBoolean(KEY_CONVERTER_VALIDATE, validate);
      debug = _config.getBoolean(KEY_CONVERTER_DEBUG, debug);
      debugFontMapping = _config.getBoolean(KEY_CONVERTER_DEBUGFONTMAPPING, debugFontMapping);
      fontMapFilename = _config.getString(KEY_FONTMAPPINGFILE, fontMapFilename);

      isExtractHiddenLayers = _config.getBoolean(KEY_EXTRACT_HIDDEN_LAYERS, isExtractHiddenLayers);
      isExtractLockedLayers = _config.getBoolean(KEY_EXTRACT_LOCKED_LAYERS, isExtractLockedLayers);

      isExtractDocProps = _config.getBoolean(KEY_EXTRACT_DOCPROPS, isExtractDocProps);
      isExtractHiddenText = _config.getBoolean(KEY_EXTRACT_HIDDEN_TEXT, isExtractHiddenText);
      isExtractBookmarks = _config.getBoolean(KEY_EXTRACT_BOOKMARKS, isExtractBookmarks);
      isExtractCrossReferenceFormats = _config.getBoolean(KEY_EXTRACT_CROSS_REFERENCE_FORMATS, 
            isExtractCrossReferenceFormats);
      isExtractAltText = _config.getBoolean(KEY_EXTRACT_ALT_TEXT, isExtractAltText);
      isExtractIndexTopics = _config.getBoolean(KEY_EXTRACT_INDEX_TOPICS, isExtractIndexTopics);
      isExtractIndexStories = _config.getBoolean(KEY_EXTRACT_INDEX_STORIES, isExtractIndexStories);
      isDetectIndexStories = _config.getBoolean(KEY_DETECT_INDEX_STORIES, isDetectIndexStories);
      isDeleteLeading = _config.getBoolean(KEY_DELETE_LEADING, isDeleteLeading);
      isDeleteTracking = _config.getBoolean(KEY_DELETE_TRACKING, isDeleteTracking);
      isExternalTagBr = _config.getBoolean(KEY_EXTERNAL_TAG_BR, isExternalTagBr);
      strategyTab = _config.getString(KEY_TAB_STRATEGY, strategyTab);
      strategy2028 = _config.getString(KEY_2028_STRATEGY, strategy2028);

      // A missing key keeps the current list, which stays null until some configuration provides
      // one.
      extractableHiddenLayers = ConfigurationHelper.getList(_config, KEY_EXTRACTABLE_HIDDEN_LAYERS,
            extractableHiddenLayers);

      isExtractTextVariable = _config.getBoolean(KEY_EXTRACT_TEXT_VARIABLES, isExtractTextVariable);

      // An empty or missing idml.inline-tag-regex leaves internalTagPattern as it was, so a
      // pattern compiled by an earlier call stays in effect.
      String inlineTagRegexp = _config.getString(KEY_INLINE_TAG_REGEX, null);
      if (StringUtils.isNotEmpty(inlineTagRegexp)) {
         internalTagPattern = Pattern.compile(inlineTagRegexp, Pattern.DOTALL);
      }

      isExtractMasterSpreads = _config.getBoolean(KEY_EXTRACT_MASTER_SPREADS, isExtractMasterSpreads);
      isExtractCustomBullets = _config.getBoolean(KEY_EXTRACT_CUSTOM_BULLETS, isExtractCustomBullets);
   }

   public void setListener(ProcessStatusListener listener) {
      this.listener = listener;
   }

   public void setWarningListener(ProcessStatusListener listener) {
      this.warningListener = listener;
   }

   /**
    * The lower-cased ending of this name decides between the IDML path, which unzips a package,
    * and the ICML path, which parses one XML file.
    */
   public void setIDMLFile(String filename) {
      _filename = filename;
   }

   public void setFontMapFile(String fontfile) {
      this.fontMapFilename = fontfile;
   }

   public void setPreviewMode(boolean flag) {
      this.isPreviewMode = flag;
   }

   public void setPreviewGenerateBookmarks(boolean flag) {
      this.generatePreviewBookmarks = flag;
   }

   public void setSourceLocale(Locale sourceLocale) {
      _sourceLocale = sourceLocale;
   }

   public void setTargetLocale(Locale targetLocale) {
      _targetLocale = targetLocale;
   }

   abstract public void processFile() throws IOException;

   /**
    * Receives the paragraph element and its broken pieces, which alternate skeleton and
    * translatable and start and end with skeleton; writeParagraph and mergeParagraph are the
    * helpers for the two directions.
    */
   abstract protected void processParagraph(Element ePara, List<List<IDMLTag>> theTagsList);

   /**
    * Called by visitMetadata for each extractable title, description and subject entry;
    * writeMetadata and mergeMetadata are the helpers for it.
    */
   abstract protected void processMetadata(Element extractedNode, String key);

   /**
    * Called for every bookmark, each one before its nested bookmarks; writeBookmark and
    * mergeBookmark are the helpers for it.
    */
   abstract protected void processBookmark(Element metadata, String bookmarkName);

   /**
    * Called for every index topic and subtopic in document order; writeIndexTopic and
    * mergeIndexTopic are the helpers for it.
    */
   abstract protected void processIndexTopic(Element metadata, String indexTopic);

   /**
    * Called for each cross reference format whose custom strings are extractable;
    * writeCrossReferenceFormat and mergeCrossReferenceFormat are the helpers for it.
    */
   abstract protected void processCrossReferenceFormat(Element format);

   /**
    * Called for each object export option whose CustomAltText is extractable; writeCustomAltText
    * and mergeCustomAltText are the helpers for it.
    */
   abstract protected void processCustomAltText(Element listItem, String altText);

   /**
    * Called for each text variable whose string contents are extractable; writeTextVariableText
    * and mergeTextVariable are the helpers for it.
    */
   abstract protected void processTextVariable(Element textVariable, String variableName);

   /**
    * Called for each NumberingExpression attribute in the styles whose text is still extractable
    * once caret codes are removed; writeCustomBullet and mergeCustomBullet are the helpers for it.
    */
   abstract protected void processCustomBullet(Attribute attribute, String bullet);

   /**
    * Extracts the package into a new temporary directory and returns its entry names, which later
    * drive the spread and story search and, on merge, the list of files zipped into the output.
    */
   List<String> unzipIDMLFile(String compressedFile) {
      tempDirectory = makeTempDirectory();
      return UnzipUtil.unzipFile(compressedFile, tempDirectory);
   }

   /**
    * Deletes the temporary directory, ignoring errors, and clears the field so fileExists no
    * longer resolves into it.
    */
   void deleteUnzippedIDMLDirectory() {
      if (tempDirectory != null) {
         FileUtils.deleteQuietly(new File(tempDirectory));
      }

      tempDirectory = null;
   }

   /**
    * Extraction run that builds the XLIFF in builder from the IDML or ICML input. The sections
    * below run in a fixed order (metadata, cross reference formats, stories, bookmarks, index
    * topics, text variables, custom bullets, alt text) that writeTranslatedIDMLDocument repeats,
    * because the merge takes translated paragraphs strictly one after another.
    */
   protected void write() {
      validateInput();

      // Extraction always uses the version 3 inline object rules.
      setExtractionRules("3");
      extractionSupport =
         extractionSupportFactory.getExtractionSupport(_sourceLocale, null, _config);

      xParagraphCt = 0;
      maxUniqueDestination = 0;

      // Lower-casing with a fixed US locale keeps the extension test independent of the default
      // locale.
      if (_filename.toLowerCase(Locale.US.getJdkLocale()).endsWith("idml")) {
         builder =
            new DefaultXliffBuilder(_sourceLocale, _filename, "idml");
         builder.setParagraphsPerPage(paraPerPage);
         builder.setCanAddFormatting(false);
         builder.addFiltersVersion("3");
         builder.addFiltersConfiguration(getConfiguration(),
                                 new IDMLXliffConfigurationConverter());
         if (_targetLocale != null) {
            builder.setTargetLocale(_targetLocale);
         }
         builder.setCanMerge(false);

         try {
            List<String> filenames = unzipIDMLFile(_filename);

            // Document properties come first in the XLIFF, as they do first after font mapping in
            // writeTranslatedIDMLDocument.
            if (isExtractDocProps) {
               metadataDocument = readMetadataDocument();
               Element rdf = metadataDocument.getRootElement().element("RDF");
               visitMetadata(rdf);
            }

            if (isExtractCrossReferenceFormats) {
               // readDesignmapDocument caches the parsed file, so gatherVisibleStories and the
               // designmap sections after the stories all work on this one instance.
               if (designmapDocument == null) {
                  designmapDocument = readDesignmapDocument();
               }
               List<Element> formats =
                  designmapDocument.getRootElement().elements("CrossReferenceFormat");
               visitCrossReferenceFormats(formats);
            }

            // Story ids in reading order, with hidden, locked, invisible, table of contents and,
            // unless enabled, master page stories already removed.
            List<String> visibleStories = gatherVisibleStories(filenames);
            if (debug || debugFontMapping) {
               System.err.println("Visible stories: " + visibleStories);
            }

            int max = visibleStories.size();
            for (int i = 0; i < max; i++) {
               String story = visibleStories.get(i);
               String storyFilename = "Stories/Story_" + story + ".xml";

               // A story that designmap.xml names as an index story is skipped at once unless
               // index stories are extracted.
               isIndexStory = isIndexStory(story);
               if (isIndexStory && !isExtractIndexStories) {
                  if (debug || debugFontMapping) {
                     System.err.println("Story " + storyFilename +
                                    " is index story and not extracting those, skipping.");
                  }
                  continue;
               }

               // A story listed by a spread or by the designmap but absent from the package is
               // passed over without error.
               if (fileExists(storyFilename)) {
                  Document storyDoc = readDocument(storyFilename);

                  // If the designmap does not name it, the content check may still classify the
                  // story as an index story and skip it.
                  if (!isIndexStory && isDetectIndexStories) {
                     isIndexStory = isIndexStory(storyDoc);
                     if (isIndexStory && !isExtractIndexStories) {
                        if (debug || debugFontMapping) {
                           System.err.println("Story " + storyFilename +
                                          " is detected index story and not extracting those, skipping.");
                        }
                        continue;
                     }
                  }

                  if (debug || debugFontMapping) {
                     System.err.println("Visiting " +
                                    (isIndexStory ?
                                    "index story " : "") + storyFilename);
                  }

                  // visitStory edits the parsed story in memory (accepted changes, removed
                  // kerning, joined ranges); during extraction these edits are never written back.
                  List<Element> paras = visitStory(storyDoc);
                  visitParas(paras);
               }
            }

            if (isExtractBookmarks) {
               if (debug || debugFontMapping) {
                  System.err.println("Visiting designmap for bookmarks");
               }

               if (designmapDocument == null) {
                  designmapDocument = readDesignmapDocument();
               }
               List<Element> bookmarks =
                  designmapDocument.getRootElement().elements("Bookmark");
               visitBookmarks(bookmarks);
            }

            if (isExtractIndexTopics) {
               if (debug || debugFontMapping) {
                  System.err.println("Visiting designmap for index topics");
               }

               if (designmapDocument == null) {
                  designmapDocument = readDesignmapDocument();
               }
               List<Element> indexes =
                  designmapDocument.getRootElement().elements("Index");
               visitIndexTopics(indexes);
            }

            if (isExtractTextVariable) {
               if (debug || debugFontMapping) {
                  System.err.println("Visiting designmap for Text Variable");
               }

               if (designmapDocument == null) {
                  designmapDocument = readDesignmapDocument();
               }
               List<Element> textVariables =
                  designmapDocument.getRootElement().elements("TextVariable");
               visitTextVariables(textVariables);
            }

            if (isExtractCustomBullets) {
               stylesDocument = readStylesDocument();
               extractCustomBullets(stylesDocument);
            }

            if (isExtractAltText) {
               if (debug || debugFontMapping) {
                  System.err.println("Re-visiting spreads and stories for custom alt text");
               }
               // Alt texts are read from spreads and stories in package entry order, the same
               // order rewriteSpreadsAndStories follows on merge.
               revisitSpreadsAndStories(filenames);
            }
         } finally {
            // The temporary directory is removed even when extraction fails part way.
            deleteUnzippedIDMLDirectory();
         }
      } else {
         builder =
            new DefaultXliffBuilder(_sourceLocale, _filename, "icml");
         builder.setParagraphsPerPage(paraPerPage);
         builder.setCanAddFormatting(false);
         builder.addFiltersVersion("3");
         builder.addFiltersConfiguration(getConfiguration(),
                                 new IDMLXliffConfigurationConverter());
         if (_targetLocale != null) {
            builder.setTargetLocale(_targetLocale);
         }
         builder.setCanMerge(false);

         // An ICML input is a single story file; it is parsed directly, no temporary directory is
         // involved, and the designmap-based sections do not run.
         Document storyDoc = XmlParser.parseXmlFile(_filename);

         if (debug || debugFontMapping) {
            System.err.println("Visiting " + _filename);
         }

         List<Element> paras =
            visitStory(storyDoc);
         visitParas(paras);
      }

      // Validation reads the file named by getTargetFile(), so it is saved there first.
      if (validate) {
         save(getTargetFile());
         // Any content in the returned errors element counts as failure; listeners receive the
         // message and the run stops with an exception.
         XliffValidator validator = new XliffValidator();
         Element errors = validator.validate(getTargetFile());
         if (errors.hasContent()) {
            String message =
               "XLIFF validation errors: " + XmlUtils.elementToPrettyString(errors);
            speak(message);
            throw new RuntimeException(message);
         } else {
            if (debug || debugFontMapping) {
               System.err.println("XLIFF " + getTargetFile() +
                              " validates OK");
            }
         }
      }
   };

   /**
    * Returns the holders of the segment's target when it exists and is not empty, otherwise those
    * of its source. Calling it unsimplifies the segment in place, so the segment itself changes.
    */
   public Iterator<TextHolder> getTextHolderIterator(XliffSegment segment) {
      // if the segment was simplified, unsimplify it here.
      segment.unsimplify();

      // get underlying target (or source) so we have placeables to send in
      XliffTarget target = segment.getTarget();

      return ((target != null && !target.isEmpty()) ?
            (Iterator) target.getTextHolderIterator() :
            (Iterator) segment.getSource().getTextHolderIterator());
   }

   /**
    * Copies every holder of the segment into the builder: typed placeables keep their type, and
    * anything else is added as plain text.
    */
   private void
      addAllTextHolderIntoContentBuilder(XliffTranslatableContentBuilder contentBuilder,
                                 XliffSegment segment) {
      Iterator<TextHolder> textHolderIterator =
         this.getTextHolderIterator(segment);

      while (textHolderIterator.hasNext()) {
         TextHolder textHolder = textHolderIterator.next();
         if (textHolder instanceof TypedPlaceable) {
            TypedPlaceable typedPlaceableHolder =
               (TypedPlaceable) textHolder;
            contentBuilder.addPlaceable(typedPlaceableHolder);
         } else {
            // Add whatever TextHolder came in as text.
            contentBuilder.addText(textHolder.getText());
         }
      }
   }

   /**
    * Counts the placeables of the segment's target or source and returns that count plus one, for
    * example 4 for a segment holding three placeables.
    */
   private MutableInt getLargestTagIdFromTextHolder(XliffSegment segment) {
      MutableInt maxTagId = new MutableInt(1);

      Iterator<TextHolder> textHolderIterator =
         this.getTextHolderIterator(segment);

      while (textHolderIterator.hasNext()) {
         TextHolder textHolder = textHolderIterator.next();
         if (textHolder instanceof Placeable) {
            maxTagId.increment();
         }
      }
      return maxTagId;
   }

   /**
    * In preview mode, stores the callback URL for a segment in callbackUrls under the segment id.
    * When a callback is set, the counter advances for every non-hidden segment whether or not a
    * URL came back, so the ordinals passed to the callback stay aligned with the visible segments.
    */
   private void insertHrefLinkTagToSegment(XliffSegment xliffSegment,
                                 MutableInt segmentCounter) {
      if (segmentUrlCallback == null) {
         return;
      }

      String urlWithSegmentId =
         callbackImpl.insertSegmentUrl(xliffSegment, segmentCounter.intValue());

      if (StringUtils.isEmpty(urlWithSegmentId)) {
         // no URL for this segment
         callbackImpl.incrementSegmentCounter(segmentCounter, xliffSegment);
         return;
      }

      callbackUrls.put(xliffSegment.getId(), urlWithSegmentId);

      callbackImpl.incrementSegmentCounter(segmentCounter, xliffSegment);
   }

   /**
    * Merge run that rebuilds the IDML or ICML at targetFile from the translated XLIFF given
    * through setXliffDocument or setXliffParagraphMap. Locales come from the XliffDocument when
    * there is one, and the font mapping decision and font map loading happen before any part is
    * rewritten.
    */
   protected void writeTranslatedDocument() throws IOException {
      validateInput();
      validateAlignerInput();
      // use this document's filter version, if any, to pick the extraction rules.
      setExtractionRules((_doc != null ? _doc.getFiltersVersion() : null));
      // Cleared here so that a parse error left from an earlier run is not thrown again.
      mergeException = null;
      extractionSupport =
         extractionSupportFactory.getExtractionSupport(_sourceLocale, null, _config);

      if (_doc != null) {
         _sourceLocale = _doc.getSourceLocale();
         _targetLocale = _doc.getTargetLocale();
      }
      // Without a target locale the source locale is used, so isProcessFontmapping requests
      // mapping only if that locale falls in none of its script groups.
      if (_targetLocale == null) {
         _targetLocale = _sourceLocale;
      }

      // Font mapping needs an explicit font map file; without one it is skipped and a note goes to
      // stderr.
      if (StringUtils.isBlank(fontMapFilename)) {
         System.err.println("Font mapping will not be performed because fontmapping.xml is not specified.");
      } else {
         isProcessFontmapping = isProcessFontmapping(_sourceLocale, _targetLocale);
      }

      // Loads the target font family, the symbol fonts and the unmappable styles from the font map
      // before any document is touched.
      if (isProcessFontmapping) {
         // Get default font family for the target locale from the
         // font-mapping definition file.
         populateTargetLocaleDefaultFontFamily(_targetLocale);
      }

      if (_filename.toLowerCase(Locale.US.getJdkLocale()).endsWith("idml")) {
         writeTranslatedIDMLDocument(targetFile);
      } else {
         writeTranslatedICMLDocument(targetFile);
      }
   }

   /**
    * Rewrites the unzipped parts in the same visit order as write, then passes every entry name to
    * ZipUtil.compressFiles to build targetFile from the temporary directory.
    */
   private void writeTranslatedIDMLDocument(String targetFile) throws IOException {
      List<String> filenames = unzipIDMLFile(_filename);
      try {
         if (isPreviewMode) {
            // Computed before any part changes, so new preview destinations get keys above every
            // existing one.
            maxUniqueDestination = getMaxUniqueDestination(filenames);
         }

         // Fonts.xml is loaded before styles and stories because isFontReplaceable looks up each
         // font's writing script in fontsDocument while those are rewritten; the target family is
         // added to it first.
         if (isProcessFontmapping) {
            if (debug || debugFontMapping) {
               System.err.println("Updating fonts in fonts.xml.");
            }

            // replace applied font with target font family in fonts.xml
            fontsDocument = readFontsDocument();
            updateFontsTargetFontFamily(fontsDocument);
            writeFontsDocument(fontsDocument);

            // replace applied font with target font family in styles.xml
            if (debug || debugFontMapping) {
               System.err.println("Updating fonts in styles.xml.");
            }
            // Styles are rewritten and saved before the stories, which use the same fontsDocument
            // lookups for their own AppliedFont values.
            stylesDocument = readStylesDocument();
            replaceStylesAppliedFont(stylesDocument);

            // Add rtl property for target locale like Arabic, Hebrew, Persian
            setStylesRtl(stylesDocument, _sourceLocale, _targetLocale);

            writeStylesDocument(stylesDocument);
         }

         if (isExtractDocProps) {
            metadataDocument = readMetadataDocument();
            Element rdf = metadataDocument.getRootElement().element("RDF");
            visitMetadata(rdf);
            writeMetadataDocument(metadataDocument);
         }

         if (isExtractCrossReferenceFormats) {
            // readDesignmapDocument caches the parse, so later designmap sections edit this same
            // instance and each write-back also contains the earlier changes.
            designmapDocument = readDesignmapDocument();
            List<Element> formats =
               designmapDocument.getRootElement().elements("CrossReferenceFormat");
            visitCrossReferenceFormats(formats);
            writeDesignmapDocument(designmapDocument);
         }

         // gatherVisibleStories also refills indexStories, which the loop below reads through
         // isIndexStory.
         List<String> visibleStories = gatherVisibleStories(filenames);

         if (debug || debugFontMapping) {
            System.err.println("Visible stories: " + visibleStories);
         }

         xParagraphCt = 0;
         int max = visibleStories.size();
         for (int i = 0; i < max; i++) {
            String story = visibleStories.get(i);
            String storyFilename = "Stories/Story_" + story + ".xml";

            isIndexStory = isIndexStory(story);
            if (isIndexStory && !isExtractIndexStories) {
               if (debug || debugFontMapping) {
                  System.err.println("Story " + storyFilename +
                                 " is index story and not extracting those, skipping.");
               }
               continue;
            }

            if (fileExists(storyFilename)) {
               Document storyDoc = readDocument(storyFilename);

               // These skip rules are the same as in write; if they differed, translated
               // paragraphs would be merged into the wrong story.
               if (!isIndexStory && isDetectIndexStories) {
                  isIndexStory = isIndexStory(storyDoc);

                  if (isIndexStory && !isExtractIndexStories) {
                     if (debug || debugFontMapping) {
                        System.err.println("Story " + storyFilename +
                                       " is detected index story and not extracting those, skipping.");
                     }
                     continue;
                  }
               }

               if (debug || debugFontMapping) {
                  System.err.println("Visiting " +
                                 (isIndexStory ?
                                 "index story " : "") + storyFilename);
               }

               // visitParas reaches mergeParagraph through processParagraph, which replaces the
               // content of each paragraph in storyDoc before it is written.
               List<Element> paras = visitStory(storyDoc);
               visitParas(paras);

               // replace applied font with target font family in story*.xml
               replaceStoryAppliedFont(storyDoc);

               // Add rtl property for target locale like Arabic, Hebrew, Persian
               // to story and paragraph
               setStoryRtl(storyDoc, _sourceLocale, _targetLocale);
               // Both direction changes depend only on the two locales, so every story receives
               // the same treatment.
               setParagraphRtl(storyDoc, _sourceLocale, _targetLocale);

               // The story part is overwritten in the temporary directory under its package name,
               // ready for the final ZIP.
               writeDocument(storyDoc, storyFilename);
            }
         }

         if (isExtractBookmarks) {
            if (designmapDocument == null) {
               designmapDocument = readDesignmapDocument();
            }

            List<Element> bookmarks =
               designmapDocument.getRootElement().elements("Bookmark");
            visitBookmarks(bookmarks);
            writeDesignmapDocument(designmapDocument);
         }

         if (isExtractIndexTopics) {
            if (debug || debugFontMapping) {
               System.err.println("Visiting designmap for index topics");
            }

            if (designmapDocument == null) {
               designmapDocument = readDesignmapDocument();
            }
            List<Element> indexes =
               designmapDocument.getRootElement().elements("Index");
            visitIndexTopics(indexes);
            writeDesignmapDocument(designmapDocument);
         }

         if (isExtractTextVariable) {
            if (debug || debugFontMapping) {
               System.err.println("Visiting designmap for index topics");
            }

            if (designmapDocument == null) {
               designmapDocument = readDesignmapDocument();
            }
            List<Element> textVariables =
               designmapDocument.getRootElement().elements("TextVariable");
            visitTextVariables(textVariables);
            writeDesignmapDocument(designmapDocument);
         }

         if (isPreviewMode) {
            // Hyperlinks and bookmarks gathered while merging every story are added to
            // designmap.xml in one pass, after all stories.
            designmapDocument = readDesignmapDocument();
            generateHyperlinks(designmapDocument,
                           hyperlinkInserter.getGlobalHyperlinks());

            generateBookmarks(designmapDocument,
                          hyperlinkInserter.getGlobalBookmarks());

            writeDesignmapDocument(designmapDocument);
         }

         if (isExtractCustomBullets) {
            stylesDocument = readStylesDocument();
            extractCustomBullets(stylesDocument);
            writeStylesDocument(stylesDocument);
         }

         // drop the cached documents
         designmapDocument = null;
         // Clearing the caches makes the next run on this instance parse the parts from its own
         // temporary directory instead of reusing these documents.
         stylesDocument = null;
         fontsDocument = null;

         if (isExtractAltText) {
            if (debug || debugFontMapping) {
               System.err.println("Re-visiting spreads and stories for custom alt text");
            }
            rewriteSpreadsAndStories(filenames);
         }

         // Every entry goes back into the ZIP under the same relative name, whether or not this
         // run changed it.
         ZipUtil.compressFiles(tempDirectory, filenames, targetFile);
      } finally {
         deleteUnzippedIDMLDirectory();
         // Thrown from finally after the ZIP has been written, so a tag error still leaves an
         // output file; an exception thrown here replaces any other exception already leaving the
         // try block.
         if (mergeException != null) {
            throw new
            RuntimeException("Tag errors found in " + _filename + ", please run TransCheck",
                         mergeException);
         }
      }
   }

   /**
    * ICML variant: one XML file serves as fonts, styles and story, and the result is written
    * straight to targetFile without any ZIP step.
    */
   private void writeTranslatedICMLDocument(String targetFile) throws IOException {
      Document icmlDoc = XmlParser.parseXmlFile(_filename);
      try {
         if (isProcessFontmapping) {
            // The output for ICML is a single file, so it also serves as fontsDocument
            fontsDocument = icmlDoc;
            updateFontsTargetFontFamily(icmlDoc);
            replaceStylesAppliedFont(icmlDoc);
            setStylesRtl(icmlDoc, _sourceLocale, _targetLocale);
         }

         xParagraphCt = 0;
         List<Element> paras = visitStory(icmlDoc);
         visitParas(paras);

         replaceStoryAppliedFont(icmlDoc);

         // Add rtl property for target locale like Arabic, Hebrew, Persian
         // to story and paragraph
         setStoryRtl(icmlDoc, _sourceLocale, _targetLocale);
         setParagraphRtl(icmlDoc, _sourceLocale, _targetLocale);

         writeICMLDocument(icmlDoc, targetFile);

      } finally {
         // There is no temporary directory here, so only a recorded merge error is left to report.
         if (mergeException != null) {
            throw new
            RuntimeException("Tag errors found in " + _filename + ", please run TransCheck",
                         mergeException);
         }
      }
   }

   /**
    * Saves this filter to a XLIFF file.
    * 
    * @param filename String
    */
   public void save(String filename) {
      // Writes the builder's XLIFF to the file and keeps the built XliffDocument in _doc; write
      // must have run first so that builder exists.
      builder.save(new File(filename));
      _doc = builder.getXliffDocument();
   }

   /**
    * Returns the XliffDocument contained in this filter.
    * 
    * @return XliffDocument
    */
   public XliffDocument getXliffDocument() {
      return _doc;
   }

   /**
    * Sets an XliffDocument to be contained in this filter.
    * 
    * @param document XliffDocument
    */
   public void setXliffDocument(XliffDocument document) {
      // Settings stored in the XLIFF replace the current configuration, so the merge uses the
      // options the extraction ran with. The unmerge pass over the document is what the merge
      // methods later query by paragraph id.
      setConfiguration(document.getConfiguration(new IDMLXliffConfigurationConverter()));
      _unmerge = new Unmerge();
      _unmerge.unmergeXliffDocument(document);
      _doc = document;
      _paraIterator = document.getParagraphIterator();
   }

   /**
    * Sets a Map&lt;String, XliffParagraph&gt; paragraphs to be contained in
    * this filter.
    *
    * @param paragraphs map of paragraph IDs to paragraphs
    */
   public void setXliffParagraphMap(Map<String, XliffParagraph> paragraphs) {
      // Merge paragraphs are taken in the map's value order, which therefore has to be the
      // extraction order.
      _paragraphs = paragraphs;
      _paraIterator = paragraphs.values().iterator();

      // no unmerge is done for a paragraph map
      _unmerge = null;
   }

   public String getTargetFile() {
      return targetFile;
   }

   public void setTargetFile(String targetFilename) {
      targetFile = targetFilename;
   }

   /**
    * Returns the ids of the stories to visit, in reading order. Spreads give the order and stories
    * on no spread follow in designmap order; stories on hidden, locked or master layers, stories
    * with only invisible frames and generated table of contents stories are removed; finally
    * stories anchored inside a kept story are inserted after it.
    */
   List<String> gatherVisibleStories(List<String> filenames) {
      List<String> hiddenLayerList = new ArrayList<String>();
      List<String> lockedLayerList = new ArrayList<String>();
      List<String> hiddenStoryList = new ArrayList<String>();
      List<String> invisibleStoryList = new ArrayList<String>();
      List<String> lockedStoryList = new ArrayList<String>();
      List<String> tocStoryList = new ArrayList<String>();
      List<String> masterStories = new ArrayList<String>();
      TreeMap<Double, List<String>> orderedSpreadList = new TreeMap<Double, List<String>>();
      // Also caches designmap.xml for the callers through readDesignmapDocument.
      Document designmapDoc = readDesignmapDocument();

      // indexStories must be filled here because both run loops call isIndexStory right after this
      // method returns.
      this.collectIndexStories(designmapDoc);

      // Hidden layer cases: extracting hidden layers with an empty list excludes none; extracting
      // with a list excludes every hidden layer whose Name is not listed; not extracting excludes
      // all hidden layers except those named in the list.
      if (this.isExtractHiddenLayers) {
         if (!CollectionUtils.isEmpty(extractableHiddenLayers)) {
            collectHiddenLayers(designmapDoc, hiddenLayerList, this.extractableHiddenLayers);
         }
      } else {
         collectHiddenLayers(designmapDoc, hiddenLayerList, this.extractableHiddenLayers);
      }

      if (!this.isExtractLockedLayers) {
         collectLockedLayers(designmapDoc, lockedLayerList);
      }

      int max = filenames.size();
      for (int index = 0; index < max; index++) {
         String filename = filenames.get(index);
         // Spreads and master spreads contribute order and exclusions; story files are opened here
         // only to find table of contents stories.
         if (filename.startsWith("Spreads/Spread_") || filename.startsWith("MasterSpreads/MasterSpread_")) {
            Document spreadDoc = readDocument(filename);

            invisibleStoryList = getInvisibleStoriesPerSpreadDocument(spreadDoc, invisibleStoryList);
            hiddenStoryList = getHiddenStoryPerSpreadDocument(spreadDoc, hiddenStoryList, hiddenLayerList);
            // Locked layers reuse the hidden-layer frame search, only with the locked layer ids,
            // and an empty id list adds nothing.
            lockedStoryList = getHiddenStoryPerSpreadDocument(spreadDoc, lockedStoryList, lockedLayerList);
            orderedSpreadList = getStoryListPerSpreadDocument(spreadDoc, orderedSpreadList);

            // Every story framed on a master spread is dropped when master spreads are not
            // extracted, even if it also has frames on normal spreads.
            if (filename.startsWith("MasterSpreads/MasterSpread_") && !this.isExtractMasterSpreads) {
               masterStories = getMasterStoryListPerSpreadDocument(spreadDoc, masterStories);
            }
         } else if (filename.startsWith("Stories/Story_")) {
            Document storyDoc = readDocument(filename);
            collectTOCStories(storyDoc, tocStoryList);
         }
      }

      List<String> orderedStoryList = getOrderedStoryList(designmapDoc, orderedSpreadList);
      // ListUtils.removeAll returns a new list without any element contained in the second list,
      // keeping the order of the others.
      orderedStoryList = ListUtils.removeAll(orderedStoryList, invisibleStoryList);
      orderedStoryList = ListUtils.removeAll(orderedStoryList, hiddenStoryList);
      orderedStoryList = ListUtils.removeAll(orderedStoryList, lockedStoryList);
      orderedStoryList = ListUtils.removeAll(orderedStoryList, tocStoryList);
      orderedStoryList = ListUtils.removeAll(orderedStoryList, masterStories);

      return addReferencedStory(orderedStoryList);
   }

   /**
    * Builds the order: spreads in ascending order of their vertical position, each spread's
    * stories in page and frame order with repeats dropped, then every story listed in
    * designmap.xml that no spread placed, in designmap order.
    */
   private List<String> getOrderedStoryList(Document designmapDoc, TreeMap<Double, List<String>> orderedSpreadList) {
      List<String> orderedStoryList = new ArrayList<String>();
      String story = null;

      for (Double key : orderedSpreadList.keySet()) {
         List<String> spreadStories = orderedSpreadList.get(key);
         if (spreadStories != null) {
            int spreadStoryLen = spreadStories.size();
            for (int i = 0; i < spreadStoryLen; i++) {
               story = spreadStories.get(i);
               if (!orderedStoryList.contains(story)) {
                  orderedStoryList.add(story);
               }
            }
         }
      }

      // Turns a src value such as Stories/Story_u123.xml into the story id u123.
      List<Attribute> srcAttrList = (List<Attribute>) (List<?>) designmapDoc.selectNodes("/Document/idPkg:Story/@src");
      for (Attribute srcAttr : srcAttrList) {
         story = srcAttr.getValue().replace("Stories/Story_", "").replace(".xml", "");
         if (!orderedStoryList.contains(story)) {
            orderedStoryList.add(story);
         }
      }

      return orderedStoryList;
   }

   /**
    * Walks the stories in order and, after each one present in the package, adds the ParentStory
    * of every TextFrame inside it. The LinkedHashSet keeps the first position of each id, so an
    * anchored story follows its host unless it already appeared earlier.
    */
   private List<String> addReferencedStory(List<String> orderedStoryList) {
      if (CollectionUtils.isEmpty(orderedStoryList)) {
         return orderedStoryList;
      }

      LinkedHashSet<String> refStoryList = new LinkedHashSet<String>();
      int max = orderedStoryList.size();
      for (int i = 0; i < max; i++) {
         String story = orderedStoryList.get(i);
         refStoryList.add(story);

         String storyFilename = "Stories/Story_" + story + ".xml";
         if (fileExists(storyFilename)) {
            Document storyDoc = readDocument(storyFilename);
            @SuppressWarnings("unchecked")
            List<Attribute> innerStories = (List<Attribute>) (List<?>) storyDoc.selectNodes("//TextFrame/@ParentStory");
            for (Attribute innerStory : innerStories) {
               refStoryList.add(innerStory.getValue());
            }
         }
      }
      return new ArrayList<>(refStoryList);
   }

   /**
    * Adds one entry to orderedSpreadList: the key is the spread's vertical translation and the
    * value lists the ParentStory of every visible frame, ordered by page, then by vertical and
    * horizontal position. An ItemTransform holds six numbers, the fifth and sixth being the x and
    * y translation.
    */
   private TreeMap<Double, List<String>> getStoryListPerSpreadDocument(Document spreadDoc, TreeMap<Double, List<String>> orderedSpreadList) {
      List<Element> spreadList = spreadDoc.getRootElement().elements("Spread");
      // A document without a Spread child has nothing to order and the map is returned unchanged.
      if (spreadList.size() == 0) {
         return orderedSpreadList;
      }

      Element spreadItem = spreadList.get(0);
      Double spreadYCoord = null;
      double yCoord;
      double xCoord;
      Attribute itemTransform = spreadItem.attribute("ItemTransform");
      // A spread without a six-number ItemTransform gets no key, so its stories are not placed by
      // it and only appear through the designmap fallback.
      if (itemTransform != null && itemTransform.getValue().split(" ").length == 6) {
         spreadYCoord = stringToDouble(itemTransform.getValue().split(" ")[5]);
      }

      // Holds the frames of one page: xLeft is the page's horizontal offset, and frames are keyed
      // first by y and then by x.
      class PageContainer {
         double xLeft;
         TreeMap<Double, TreeMap<Double, Element>> yOrderedFrames;

         PageContainer() {
            xLeft = 0.0;
            yOrderedFrames = new TreeMap<Double, TreeMap<Double, Element>>();
         }
      }

      List<PageContainer> pageList = new LinkedList<PageContainer>();
      List<Element> pageItems = spreadItem.elements("Page");
      itemTransform = null;
      // Pages with a six-number transform are kept in document order with their x translation as
      // left edge.
      for (Element page : pageItems) {
         itemTransform = page.attribute("ItemTransform");
         if (itemTransform != null && itemTransform.getValue().split(" ").length == 6) {
            PageContainer pageContainer = new PageContainer();
            pageContainer.xLeft = stringToDouble(itemTransform.getValue().split(" ")[4]);
            pageList.add(pageContainer);
         }
      }

      // no page transforms on a two-page spread: place the pages around the binding location
      if (pageList.size() == 0 && pageItems.size() == 2 && spreadItem.attribute("BindingLocation") != null) {
         // With binding location b, frames with x below b+1 end up on the first page and the rest
         // on the second.
         double bindingLocation = stringToDouble(spreadItem.attributeValue("BindingLocation"));
         PageContainer pageContainer = new PageContainer();
         pageContainer.xLeft = bindingLocation;
         pageList.add(pageContainer);
         pageContainer = new PageContainer();
         pageContainer.xLeft = bindingLocation + 1.0;
         pageList.add(pageContainer);
      }

      // Without any page information a single page at offset 0 takes every frame, so the
      // assignment loop below always finds a page.
      if (pageList.size() == 0) {
         pageList.add(new PageContainer());
      }

      // Frames with Visible="false" are left out here; getInvisibleStoriesPerSpreadDocument
      // handles them separately.
      List<Element> textFrameList = (List<Element>) (List<?>) spreadItem.selectNodes(".//TextFrame[not(@Visible) or @Visible='true']");
      TreeMap<Double, Element> xOrderedFrames = null;
      itemTransform = null;
      Element yParent = null;
      for (Element textFrame : textFrameList) {
         // A frame's position is its own translation plus the translations of all its ancestors
         // below the Spread, plus the anchor of its first path point.
         yCoord = 0.0;
         xCoord = 0.0;
         itemTransform = textFrame.attribute("ItemTransform");
         if (itemTransform != null && itemTransform.getValue().split(" ").length == 6) {
            yCoord += stringToDouble(itemTransform.getValue().split(" ")[5]);
            xCoord += stringToDouble(itemTransform.getValue().split(" ")[4]);
         }
         for (yParent = textFrame.getParent(); !yParent.getName().equals("Spread"); yParent =
               yParent.getParent()) {
            itemTransform = yParent.attribute("ItemTransform");
            if (itemTransform != null && itemTransform.getValue().split(" ").length == 6) {
               yCoord += stringToDouble(itemTransform.getValue().split(" ")[5]);
               xCoord += stringToDouble(itemTransform.getValue().split(" ")[4]);
            }
         }
         Element startCorner = (Element) textFrame.selectSingleNode("./Properties/PathGeometry/GeometryPathType/PathPointArray/PathPointType");
         if (startCorner != null) {
            String xyPair = startCorner.attributeValue("Anchor");
            if ((xyPair != null) && (xyPair.split(" ").length == 2)) {
               yCoord += stringToDouble(xyPair.split(" ")[1]);
               xCoord += stringToDouble(xyPair.split(" ")[0]);
            }
         }
         // the frame belongs to the last page whose left edge is not right of it
         PageContainer previousPage = null;
         // Example with left edges -612 and 0: a frame at x=-300 stops at i=1 and lands on the
         // first page, one at x=100 reaches i=2 (the end) and lands on the second, and one at
         // x=-700 stops at i=0 with no previous page and also takes the first.
         for (int i = 0; i <= pageList.size(); i++) {
            if (i == pageList.size() || xCoord < pageList.get(i).xLeft) {
               if (previousPage == null) {
                  previousPage = pageList.get(i);
               }
               if (previousPage.yOrderedFrames.containsKey(yCoord)) {
                  xOrderedFrames = previousPage.yOrderedFrames.get(yCoord);
               } else {
                  xOrderedFrames = new TreeMap<Double, Element>();
               }
               // Two frames at the same point must both stay in the map, so the later x is nudged
               // by 0.0001 until free: two frames at (10, 20) get keys 10 and 10.0001.
               while (xOrderedFrames.containsKey(xCoord)) {
                  xCoord += 0.0001;
               }
               xOrderedFrames.put(xCoord, textFrame);
               previousPage.yOrderedFrames.put(yCoord, xOrderedFrames);
               break;
            }
            previousPage = pageList.get(i);
         }
      }

      // Reading order: pages in list order, each page from top to bottom, and frames at the same y
      // from left to right.
      List<String> spreadStoryList = new ArrayList<String>();
      for (PageContainer page : pageList) {
         for (Double yCoord1 : page.yOrderedFrames.keySet()) {
            xOrderedFrames = page.yOrderedFrames.get(yCoord1);
            for (Double xCoord2 : xOrderedFrames.keySet()) {
               String storyId = xOrderedFrames.get(xCoord2).attribute("ParentStory").getValue();
               spreadStoryList.add(storyId);
            }
         }
      }

      if (spreadYCoord != null) {
         orderedSpreadList.put(spreadYCoord, spreadStoryList);
      }
      return orderedSpreadList;
   }

   /**
    * Appends the ParentStory of each frame on one of the given layers, whether placed on the layer
    * directly or inside a group on it. Duplicates may be added; the caller only uses the list with
    * removeAll. An empty or null layer list adds nothing.
    */
   private List<String> getHiddenStoryPerSpreadDocument(Document spreadDoc, List<String> hiddenStories, List<String> hiddenLayers) {
      if (CollectionUtils.isEmpty(hiddenLayers)) {
         return hiddenStories;
      }

      int max = hiddenLayers.size();
      for (int i = 0; i < max; i++) {
         String layerID = hiddenLayers.get(i);
         // Layer ids are placed into the XPath between single quotes.
         @SuppressWarnings("unchecked")
         List<Attribute> hiddenStoryList = (List<Attribute>) (List<?>) spreadDoc.selectNodes("//TextFrame[@ItemLayer='" + layerID + "']/@ParentStory");
         for (Attribute hiddenStory : hiddenStoryList) {
            hiddenStories.add(hiddenStory.getValue());
         }

         @SuppressWarnings("unchecked")
         List<Attribute> hiddenGroupStoryList = (List<Attribute>) (List<?>) spreadDoc.selectNodes("//Group[@ItemLayer='" + layerID + "']//TextFrame/@ParentStory");
         for (Attribute hiddenStory : hiddenGroupStoryList) {
            hiddenStories.add(hiddenStory.getValue());
         }
      }

      return hiddenStories;
   }

   /**
    * Appends the ParentStory of every frame in the spread document; it is only called for master
    * spreads.
    */
   private List<String> getMasterStoryListPerSpreadDocument(Document spreadDoc, List<String> hiddenStories) {

      @SuppressWarnings("unchecked")
      List<Attribute> hiddenStoryList = (List<Attribute>) (List<?>) spreadDoc.selectNodes("//TextFrame/@ParentStory");
      for (Attribute hiddenStory : hiddenStoryList) {
         hiddenStories.add(hiddenStory.getValue());
      }
      return hiddenStories;
   }

   /**
    * Appends stories that have a frame with Visible="false" and no frame with Visible="true" in
    * the same spread document.
    */
   private List<String> getInvisibleStoriesPerSpreadDocument(Document spreadDoc, List<String> stories) {
      @SuppressWarnings("unchecked")
      List<Attribute> invisibleStoryList = (List<Attribute>) (List<?>) spreadDoc.selectNodes("//TextFrame[@Visible='false']/@ParentStory");
      for (Attribute hiddenStory : invisibleStoryList) {
         Node visibleFrame = spreadDoc.selectSingleNode("//TextFrame[@Visible='true' and @ParentStory='" + hiddenStory.getValue() + "']");
         if (visibleFrame == null) {
            stories.add(hiddenStory.getValue());
         }
      }

      return stories;
   }

   /**
    * Resets per-paragraph state; with the counters back at zero, the first tag pair and the first
    * inline object of each paragraph get id 1.
    */
   private void initParagraph() {
      this.translatableList = new ArrayList<IDMLTag>();
      this.translatablePrefixList.clear();
      this.translatableSuffixList.clear();
      this.ridCount = 0;
      this.objectCount = 0;
   }

   /**
    * Prepares a parsed story and returns its ParagraphStyleRange elements in document order.
    * Tracked changes are accepted first so deleted text never reaches a paragraph, and the kerning
    * removal runs on the collected ranges so that CharacterStyleRanges which now look alike can be
    * joined.
    */
   List<Element> visitStory(Document storyDoc) {
      ArrayList<Element> paraRanges = new ArrayList<Element>();

      acceptTrackedChanges(storyDoc.getRootElement());

      collectParagraphs(storyDoc.getRootElement(), paraRanges);

      removeKerningAndSimplify(paraRanges);

      return paraRanges;
   }

   /**
    * Visits and processes each paragraph in order; both runs call it, so both skip the same hidden
    * text paragraphs and stay in step.
    */
   private void visitParas(List<Element> paraRanges) {
      Element para;
      // Reset per story so writeParagraph can mark the first XLIFF paragraph of this story.
      firstParagraphInStory = true;
      int max = paraRanges.size();
      for (int i = 0; i < max; i++) {
         para = paraRanges.get(i);

         // A paragraph directly inside HiddenText is skipped unless hidden text extraction is on.
         if (!isExtractHiddenText && isHiddenText(para)) {
            continue;
         }

         visitParagraph(para);

         handleParagraph(para);
      }
   }

   /**
    * Collects ParagraphStyleRange elements depth first; after adding one it still descends into
    * it, so ranges nested inside tables or notes follow their outer paragraph.
    */
   private void collectParagraphs(Element root, ArrayList<Element> result) {
      List<Element> children = root.elements();
      Element child;
      int max = children.size();
      for (int i = 0; i < max; i++) {
         child = children.get(i);
         if (child.getName().equals("ParagraphStyleRange")) {
            result.add(child);
         }
         collectParagraphs(child, result);
      }
   }

   /**
    * For a Turkish target, gives a CharacterStyleRange without AppliedLanguage the Turkish
    * language value in the DOM, so the tag written to XLIFF or back into the story carries it. Any
    * other element is returned unchanged.
    */
   private Element setAppliedLanguageForTurkishTargetLocale(Element e) {
      if (e.attribute("AppliedLanguage") == null && e.getName().equals("CharacterStyleRange") && _targetLocale != null && _targetLocale.isTurkish()) {
         e.addAttribute("AppliedLanguage", "$ID/Turkish");
      }
      return e;
   }

   /**
    * Flattens one paragraph into translatableList after initParagraph resets it; a Properties
    * element as first child goes to the prefix list and never into a segment.
    */
   private void visitParagraph(Element para) {
      Element child;
      initParagraph();
      List<Element> content = para.elements();
      int max = content.size();
      for (int i = 0; i < max; i++) {
         child = setAppliedLanguageForTurkishTargetLocale(content.get(i));
         if (i == 0 && child.getName().equals("Properties")) {
            this.translatablePrefixList.add(new IDMLTag(child, 0));
         } else {
            visitParagraphContent(child);
         }
      }
   }

   /**
    * Flattens a direct child of the paragraph: an inline object becomes one element entry with the
    * next object number, an empty element or Properties becomes a plain element entry, and
    * anything else becomes a start tag, its flattened content and an end tag sharing a new rid.
    */
   private void visitParagraphContent(Element element) {
      if (isInlineObject(element)) {
         translatableList.add(new IDMLTag(element, ++this.objectCount));
      } else if (!element.hasContent()) {
         translatableList.add(new IDMLTag(element, 0));
      } else if (element.getName().equals("Properties")) {
         translatableList.add(new IDMLTag(element, 0));
      } else {
         // Example:
         // <CharacterStyleRange><Properties/><Content>Hi</Content><Br/></CharacterStyleRange>
         // gives start tag (rid 1), Properties, text Hi, Br and end tag (rid 1).
         int rid = ++this.ridCount;
         translatableList.add(new IDMLTag(element, true, rid));
         visitParagraphContent(element.content());
         translatableList.add(new IDMLTag(element, false, rid));
      }
   }

   /**
    * Flattens nested content. Only element nodes are looked at, so indentation text between
    * elements is ignored. A Content element contributes its child nodes (text and processing
    * instructions) as one text entry, Br and Properties stay element entries, and any other
    * non-empty element becomes a tag pair around its own content.
    */
   private void visitParagraphContent(List<Node> content) {
      Element element;
      Node node;
      int max = content.size();
      for (int i = 0; i < max; i++) {
         node = content.get(i);
         if (node.getNodeType() != Node.ELEMENT_NODE) {
            continue;
         }
         element = (Element) node;
         if (isInlineObject(element)) {
            translatableList.add(new IDMLTag(element, ++this.objectCount));
         } else if (element.getName().equals("Properties")) {
            translatableList.add(new IDMLTag(element, 0));
         } else if (element.getName().equals("Content")) {
            translatableList.add(new IDMLTag(element.content()));
         } else if (element.getName().equals("Br")) {
            translatableList.add(new IDMLTag(element, 0));
         } else if (element.hasContent()) {
            int rid = ++this.ridCount;
            translatableList.add(new IDMLTag(element, true, rid));
            visitParagraphContent(element.content());
            translatableList.add(new IDMLTag(element, false, rid));
         } else {
            translatableList.add(new IDMLTag(element, 0));
         }

      }
   }

   private void visitBookmarks(List<Element> bookmarks) {
      Element bookmark;
      int max = bookmarks.size();
      for (int i = 0; i < max; i++) {
         bookmark = bookmarks.get(i);
         visitBookmark(bookmark);
      }
   }

   /**
    * Handles a bookmark before its nested bookmarks, depth first, so extraction and merge meet
    * them in the same order.
    */
   private void visitBookmark(Element bookmark) {
      String name = bookmark.attributeValue("Name");
      processBookmark(bookmark, name);
      List<Element> childBookmarks = bookmark.elements("Bookmark");
      Element childBookmark;
      int max = childBookmarks.size();
      for (int i = 0; i < max; i++) {
         childBookmark = childBookmarks.get(i);
         visitBookmark(childBookmark);
      }
   }

   private void visitTextVariables(List<Element> textVariables) {
      if (textVariables == null)
         return;
      Element textVariable;
      int max = textVariables.size();
      for (int i = 0; i < max; i++) {
         textVariable = textVariables.get(i);
         visitTextVariable(textVariable);
      }
   }

   /**
    * A text variable is processed only when its combined string contents are extractable;
    * mergeTextVariable later writes the translation into its first Contents element.
    */
   private void visitTextVariable(Element textVariable) {
      String text = getTextVariableContentText(textVariable);
      if (!extractionSupport.isExtractable(text))
         return;
      processTextVariable(textVariable, text);
   }

   private void visitIndexTopics(List<Element> indexes) {
      Element index;
      int max = indexes.size();
      for (int i = 0; i < max; i++) {
         index = indexes.get(i);
         visitIndexTopics(index);
      }
   }

   /**
    * Works on an Index element and, recursively, on each Topic, since both hold Topic children;
    * each topic is handled before its subtopics.
    */
   private void visitIndexTopics(Element index) {
      List<Element> topics = index.elements("Topic");
      Element topic;
      int max = topics.size();
      for (int i = 0; i < max; i++) {
         topic = topics.get(i);
         String name = topic.attributeValue("Name");
         processIndexTopic(topic, name);
         visitIndexTopics(topic);
      }
   }

   private void visitCrossReferenceFormats(List<Element> formats) {
      Element format;
      int max = formats.size();
      for (int i = 0; i < max; i++) {
         format = formats.get(i);
         visitCrossReferenceFormat(format);
      }
   }

   /**
    * A format whose custom strings together are not extractable, for example one made only of page
    * number blocks, produces no paragraph.
    */
   private void visitCrossReferenceFormat(Element format) {
      String text = getCrossReferenceFormatText(format);
      if (!extractionSupport.isExtractable(text))
         return;
      processCrossReferenceFormat(format);
   }

   /**
    * Concatenates the CustomText of custom string building blocks only; the other block types add
    * nothing to the text used for the extraction test.
    */
   private String getCrossReferenceFormatText(Element format) {
      StringBuffer sb = new StringBuffer();
      List<Element> blocks = format.elements("BuildingBlock");
      Element block;
      String text;
      int max = blocks.size();
      for (int i = 0; i < max; i++) {
         block = blocks.get(i);
         if ("CustomStringBuildingBlock".equals(block.attributeValue("BlockType"))) {
            text = block.attributeValue("CustomText");
            sb.append(text);
         }
      }
      return sb.toString();
   }

   /**
    * Concatenates the text of every Contents descendant whose type attribute is string.
    */
   private String getTextVariableContentText(Element textVariable) {
      StringBuffer sb = new StringBuffer();
      List<Element> contents = (List<Element>) (List<?>) textVariable.selectNodes(".//Contents");
      Element content;
      String text;
      int max = contents.size();
      for (int i = 0; i < max; i++) {
         content = contents.get(i);
         if ("string".equals(content.attributeValue("type"))) {
            text = content.getText();
            sb.append(text);
         }
      }
      return sb.toString();
   }

   private void visitCustomAltTexts(List<Element> exportOptions) {
      Element exportOption;
      int max = exportOptions.size();
      for (int i = 0; i < max; i++) {
         exportOption = exportOptions.get(i);
         visitCustomAltText(exportOption);
      }
   }

   /**
    * Skips texts that are not extractable and the exact value $ID/, which the spread and story
    * XPath also filters out.
    */
   private void visitCustomAltText(Element exportOption) {
      String text = exportOption.attributeValue("CustomAltText");
      if (!extractionSupport.isExtractable(text)) {
         return;
      }
      if ("$ID/".equals(text)) {
         return;
      }
      processCustomAltText(exportOption, text);
   }

   /**
    * Extracts the title, the description and every subject of the RDF description, in that order;
    * a missing RDF or Description element means nothing is extracted.
    */
   private void visitMetadata(Element rdf) {
      if (rdf == null)
         return;
      Element rdfDesc = rdf.element("Description"), li;
      if (rdfDesc == null)
         return;
      li = getRdfTitle(rdfDesc);
      if ((li != null) && extractionSupport.isExtractable(li.getText())) {
         processMetadata(li, li.getText());
      }
      li = getRdfDescription(rdfDesc);
      if ((li != null) && extractionSupport.isExtractable(li.getText())) {
         processMetadata(li, li.getText());
      }
      List<Element> subjects = getRdfSubjects(rdfDesc);
      int max = subjects.size();
      for (int i = 0; i < max; i++) {
         li = subjects.get(i);
         if (extractionSupport.isExtractable(li.getText())) {
            processMetadata(li, li.getText());
         }
      }
   }

   /**
    * Returns the first li of title/Alt, or null when any step is missing; further li entries are
    * not extracted.
    */
   private Element getRdfTitle(Element rdfDesc) {
      Element rdfTitle = rdfDesc.element("title"), rdfAlt, rdfLi;
      if (rdfTitle == null) {
         return null;
      }
      rdfAlt = rdfTitle.element("Alt");
      if (rdfAlt == null) {
         return null;
      }
      rdfLi = rdfAlt.element("li");
      if (rdfLi == null) {
         return null;
      }
      return rdfLi;
   }

   /**
    * Same lookup as getRdfTitle, for description/Alt/li.
    */
   private Element getRdfDescription(Element rdfDesc) {
      Element rdfTitle = rdfDesc.element("description"), rdfAlt, rdfLi;
      if (rdfTitle == null) {
         return null;
      }
      rdfAlt = rdfTitle.element("Alt");
      if (rdfAlt == null) {
         return null;
      }
      rdfLi = rdfAlt.element("li");
      if (rdfLi == null) {
         return null;
      }
      return rdfLi;
   }

   /**
    * Returns every li of subject/Bag, or an empty list when either element is missing.
    */
   private List<Element> getRdfSubjects(Element rdfDesc) {
      ArrayList<Element> result = new ArrayList<Element>();
      Element rdfTitle = rdfDesc.element("subject");
      if (rdfTitle != null) {
         Element rdfAlt = rdfTitle.element("Bag");
         if (rdfAlt != null) {
            List<Element> rdfLis = rdfAlt.elements("li");
            for (int i = 0, max = rdfLis.size(); i < max; i++) {
               Element rdfLi = rdfLis.get(i);
               result.add(rdfLi);
            }
         }
      }
      return result;
   }

   /**
    * Extraction side of the alt text pass: reads each spread, master spread and story part in
    * package entry order and hands export options with a usable CustomAltText to
    * visitCustomAltTexts.
    */
   private void revisitSpreadsAndStories(List<String> filenames) {
      for (int index = 0, max = filenames.size(); index < max; index++) {
         String filename = filenames.get(index);
         if ((filename.startsWith("Spreads/Spread_") || filename.startsWith("MasterSpreads/MasterSpread_")) && fileExists(filename)) {
            Document spreadDoc = readDocument(filename);
            List<Element> elements = (List<Element>) (List<?>) spreadDoc.getRootElement().selectNodes("//ObjectExportOption[@CustomAltText != '' and @CustomAltText != '$ID/']");
            visitCustomAltTexts(elements);
         }
         else if (filename.startsWith("Stories/Story_") && fileExists(filename)) {
            Document storyDoc = readDocument(filename);
            if (isExtractAltText) {
               List<Element> elements = (List<Element>) (List<?>) storyDoc.getRootElement().selectNodes("//ObjectExportOption[@CustomAltText != '' and @CustomAltText != '$ID/']");
               visitCustomAltTexts(elements);
            }
         }
      }
   }

   /**
    * Turns the flattened paragraph into pieces and hands them to processParagraph. XMLAttribute
    * runs are combined first so they move as a unit; simplification then moves outer tags into the
    * prefix and suffix lists, breakExternalTags cuts at Br groups, index stories are also cut at
    * hyperlinked numbers, tabs and line separators may cut further, and each translatable piece is
    * simplified again against its neighbouring skeleton pieces.
    */
   private void handleParagraph(Element para) {
      if (debug) {
         System.err.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
         System.err.println("Original Paragraph: ");
         System.err.println(translatableList);
         System.err.println();
      }

      // @@@@@@@@@@@@@@@@@@@@@
      // simplify the paragraph
      // @@@@@@@@@@@@@@@@@@@@@
      // simplify the attributes of the XML tags
      simplifyXMLAttributes(translatableList);

      // simplify the main paragraph
      translatableList = simplifyTranslatableSegment(translatablePrefixList, translatableList, translatableSuffixList);

      if (debug) {
         System.err.println("Simplified Paragraph: ");
         System.err.println("prefix = " + translatablePrefixList);
         System.err.println("list = " + translatableList);
         System.err.println("suffix = " + translatableSuffixList);
         System.err.println();
      }

      // @@@@@@@@@@@@@@@@@@@@@@
      // break the paragraph
      // @@@@@@@@@@@@@@@@@@@@@@
      // break the main paragraph at external tags
      List<List<IDMLTag>> brokenTranslatableList = breakExternalTags(translatableList);

      if (debug) {
         System.err.println("BR Broken Paragraph (isExternalTagBr=" + isExternalTagBr + ", 2 or more BRs break): ");
         for (int i = 0, max = brokenTranslatableList.size(); i < max; i++) {
            System.err.println(i + ": " + brokenTranslatableList.get(i));
         }
         System.err.println();
      }

      // break hyperlinked numbers in index stories
      if (isExtractIndexStories && isIndexStory) {
         // Only an index story that is being extracted is split at its hyperlinked page numbers.
         brokenTranslatableList = breakHyperlinkedNumbers(brokenTranslatableList);
         if (debug) {
            System.err.println("Hyperlinked Number Broken Paragraph: ");
            for (int i = 0, max = brokenTranslatableList.size(); i < max; i++) {
               System.err.println(i + ": " + brokenTranslatableList.get(i));
            }
            System.err.println();
         }
      }

      // break tabs
      brokenTranslatableList = breakTabs(brokenTranslatableList);

      if (debug) {
         System.err.println("TAB Broken Paragraph (strategyTab=" + strategyTab + ", strategy2028=" + strategy2028 + "): ");
         for (int i = 0, max = brokenTranslatableList.size(); i < max; i++) {
            System.err.println(i + ": " + brokenTranslatableList.get(i));
         }
         System.err.println();
      }

      // simplify every sub-paragraph
      simplifyTranslatableSegment(brokenTranslatableList);
      if (debug) {
         System.err.println("Simplified Paragraph: ");
         for (int i = 0, max = brokenTranslatableList.size(); i < max; i++) {
            System.err.println(i + ": " + brokenTranslatableList.get(i));
         }
         System.err.println();
      }

      // @@@@@@@@@@@@@@@@@
      // write to xliff
      // @@@@@@@@@@@@@@@@@
      processParagraph(para, brokenTranslatableList);
   }

   /**
    * Adds one translatable piece as an XLIFF paragraph; only the first paragraph written for a
    * story is marked as not mergeable.
    */
   protected void writeParagraph(List<IDMLTag> translatableList) {
      XliffTranslatableContentBuilder contentBuilder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
      writeTranslatableToContentBuilder(contentBuilder, translatableList);

      XliffParagraph xParagraph = builder.addParagraph(contentBuilder.getTranslatableContent());
      if (firstParagraphInStory) {
         xParagraph.setCanMerge(false);
         xParagraph.update();
         firstParagraphInStory = false;
      }
      xParagraphCt++;
   }

   /**
    * Adds plain text as a paragraph of its own, marked as not mergeable; the bookmark, index topic
    * and alt text writers below do the same with their text.
    */
   protected void writeMetadata(String text) {
      XliffTranslatableContentBuilder contentBuilder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
      contentBuilder.addText(text);
      XliffParagraph xParagraph = builder.addParagraph(contentBuilder.getTranslatableContent());
      xParagraph.setCanMerge(false);
      xParagraph.update();
      xParagraphCt++;
   }

   protected void writeBookmark(String name) {
      XliffTranslatableContentBuilder contentBuilder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
      contentBuilder.addText(name);
      XliffParagraph xParagraph = builder.addParagraph(contentBuilder.getTranslatableContent());
      xParagraph.setCanMerge(false);
      xParagraph.update();
      xParagraphCt++;
   }

   protected void writeIndexTopic(String name) {
      XliffTranslatableContentBuilder contentBuilder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
      contentBuilder.addText(name);
      XliffParagraph xParagraph = builder.addParagraph(contentBuilder.getTranslatableContent());
      xParagraph.setCanMerge(false);
      xParagraph.update();
      xParagraphCt++;
   }

   /**
    * Adds a cross reference format as one paragraph: custom strings become text and every other
    * building block becomes a standalone x-tag placeable holding the block's XML, labelled from
    * s_blockTypeDisplayTexts. A blank custom string is not written, and mergeCrossReferenceFormat
    * rebuilds the blocks only from what the segment holds.
    */
   protected void writeCrossReferenceFormat(Element format) {
      XliffTranslatableContentBuilder contentBuilder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
      MutableInt tagCount = new MutableInt(0);
      List<Element> blocks = format.elements("BuildingBlock");
      for (int i = 0, max = blocks.size(); i < max; i++) {
         Element block = blocks.get(i);
         if ("CustomStringBuildingBlock".equals(block.attributeValue("BlockType"))) {
            String text = block.attributeValue("CustomText");
            if (StringUtils.isNotBlank(text))
               contentBuilder.addText(text);
         }
         else {
            TypedPlaceable placeable = createPlaceable(block.asXML(), "x-tag", PlaceableClosingType.STANDALONE, tagCount, 0);
            placeable.setDisplayText(s_blockTypeDisplayTexts.get(block.attributeValue("BlockType")));
            contentBuilder.addPlaceable(placeable);
         }
      }
      XliffParagraph para = builder.addParagraph(contentBuilder.getTranslatableContent());
      para.setCanMerge(false);
      para.update();
      xParagraphCt++;
   }

   /**
    * Adds the variable text as a paragraph unless it is blank.
    */
   protected void writeTextVariableText(Element textVariable, String text) {
      if (StringUtils.isNotBlank(text)) {
         XliffTranslatableContentBuilder contentBuilder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
         contentBuilder.addText(text);

         XliffParagraph para = builder.addParagraph(contentBuilder.getTranslatableContent());
         para.setCanMerge(false);
         para.update();
         xParagraphCt++;
      }
   }

   /**
    * Adds a numbering expression as a paragraph, with each caret code (a caret and the character
    * after it) as a standalone placeable. Example: "Step ^1.^t" gives text "Step ", placeable ^1,
    * text "." and placeable ^t.
    */
   protected void writeCustomBullet(Attribute customBullet, String text) {
      if (isCustomBulletTextExtractable(text)) {
         XliffTranslatableContentBuilder contentBuilder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
         MutableInt tagCount = new MutableInt(0);

         Pattern variablePattern = Pattern.compile("\\^.");
         Matcher variableMatcher = variablePattern.matcher(text);
         int pos = 0;
         while (variableMatcher.find()) {
            if (variableMatcher.start() != pos) {
               contentBuilder.addText(text.substring(pos, variableMatcher.start()));
            }

            TypedPlaceable placeable = createPlaceable(variableMatcher.group(), "x-tag", PlaceableClosingType.STANDALONE, tagCount, 0);
            placeable.setDisplayText("NumberingExpression");
            contentBuilder.addPlaceable(placeable);
            pos = variableMatcher.end();
         }

         if (pos != text.length()) {
            contentBuilder.addText(text.substring(pos));
         }

         XliffParagraph para = builder.addParagraph(contentBuilder.getTranslatableContent());
         para.setCanMerge(false);
         para.update();
         xParagraphCt++;
      }
   }

   /**
    * Tests the bullet text with all caret codes removed, so "^1.^t" is judged by "." alone.
    */
   private boolean isCustomBulletTextExtractable(String bullet) {
      String newBullet = bullet.replaceAll("\\^.", "");
      return extractionSupport.isExtractable(newBullet);
   }

   protected void writeCustomAltText(String text) {
      if (StringUtils.isEmpty(text))
         return;

      XliffTranslatableContentBuilder contentBuilder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
      contentBuilder.addText(text);
      XliffParagraph xParagraph = builder.addParagraph(contentBuilder.getTranslatableContent());
      xParagraph.setCanMerge(false);
      xParagraph.update();
      xParagraphCt++;
   }

   /**
    * Merge side of the alt text pass: same file order as revisitSpreadsAndStories, and every
    * visited part is written back into the temporary directory.
    */
   private void rewriteSpreadsAndStories(List<String> filenames) throws IOException {
      for (int index = 0, max = filenames.size(); index < max; index++) {
         String filename = filenames.get(index);
         if ((filename.startsWith("Spreads/Spread_") || filename.startsWith("MasterSpreads/MasterSpread_")) && fileExists(filename)) {
            if (isExtractAltText) {
               Document spreadDoc = readDocument(filename);
               List<Element> elements = (List<Element>) (List<?>) spreadDoc.getRootElement().selectNodes("//ObjectExportOption[@CustomAltText != '' and @CustomAltText != '$ID/']");
               visitCustomAltTexts(elements);
               writeDocument(spreadDoc, filename);
            }
         }
         else if (filename.startsWith("Stories/Story_") && fileExists(filename)) {
            if (isExtractAltText) {
               Document storyDoc = readDocument(filename);
               List<Element> elements = (List<Element>) (List<?>) storyDoc.getRootElement().selectNodes("//ObjectExportOption[@CustomAltText != '' and @CustomAltText != '$ID/']");
               visitCustomAltTexts(elements);
               writeDocument(storyDoc, filename);
            }
         }
      }
   }

   /**
    * Fills the builder from one piece. Text entries become text, processing instruction placeables
    * and break placeables; element entries become standalone placeables; start and end tags become
    * opening and closing placeables, isolated when their partner is not in this piece. Placeable
    * ids count up from 1 through tagCount, and inline tag ids start at calculateMaxTagCount.
    */
   private void writeTranslatableToContentBuilder(XliffTranslatableContentBuilder contentBuilder, List<IDMLTag> translatableList) {
      MutableInt tagCount = new MutableInt(0);
      int maxTagCount = calculateMaxTagCount(translatableList);
      MutableInt inlineTagId = new MutableInt(maxTagCount);
      for (int i = 0, max = translatableList.size(); i < max; i++) {
         IDMLTag tag = translatableList.get(i);
         if (tag.getTagType() == 0) {
            List<Node> textNodes = tag.getTextNodes();
            for (int j = 0, maxj = textNodes.size(); j < maxj; j++) {
               Node textNode = textNodes.get(j);
               if (textNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
                  ProcessingInstruction pi = (ProcessingInstruction) textNode;
                  TypedPlaceable placeable = createPiPlaceable(pi, tagCount);
                  contentBuilder.addPlaceable(placeable);
               }
               else if (textNode.getNodeType() == Node.TEXT_NODE) {
                  if (internalTagPattern == null) {
                     writeTranslatableTextToContentBuilder(contentBuilder, textNode.getText(), tagCount);
                  }
                  else {
                     handleTranslatableTextWithInlineTags(contentBuilder, textNode.getText(), tagCount, inlineTagId);
                  }
               }
               else {
                  // Only text and processing instruction nodes are expected inside a text entry;
                  // any other node type stops the run.
                  throw new RuntimeException("Unknown node type " + textNode.getNodeTypeName() + " found in text!");
               }
            }
         }
         else if (tag.getTagType() == 3) {
            String text;
            // An inline object is written as an object element carrying its number; mergeParagraph
            // swaps each such element for the story element with that number.
            if (tag.getBlockId() > 0)
               text = "<object id=\"" + tag.getBlockId() + "\"/>";
            else
               text = tag.getTag().asXML();

            TypedPlaceable placeable;
            // A Br element becomes a line break placeable, which composeContentText turns back
            // into <Br/> on merge.
            if (tag.getTag().getName().equals("Br")) {
               placeable = createBreakPlaceable(BreakPlaceableType.LINE_BREAK, PlaceableClosingType.STANDALONE, " ", tagCount);
            }
            else {
               placeable = createPlaceable(text, "x-" + tag.getTag().getName(), PlaceableClosingType.STANDALONE, tagCount, 0);
            }

            if (tag.getBlockId() > 0) {
               placeable.setDisplayText("image");
            }

            if (tag.getTag().getName().equals("TextVariableInstance")) {
               String resultText = tag.getTag().attributeValue("ResultText");
               if (StringUtils.isNotBlank(resultText)) {
                  placeable.setDisplayText(resultText);
               }
            }
            contentBuilder.addPlaceable(placeable);
         }
         else if (tag.getTagType() == 1) {
            String text = createAttributeTag(tag.getTag());

            // handle "attr" followed by "properties" combination
            if (i < (max - 1)) {
               // A start tag directly followed by a Properties element becomes one opening
               // placeable holding both, and the Properties entry is skipped.
               IDMLTag tag2 = translatableList.get(i + 1);
               if (tag2.getTagType() == 3 && tag2.getTag().getName().equals("Properties")) {
                  text = text + tag2.getTag().asXML();
                  i++;
               }
            }

            TypedPlaceable placeable = createPlaceable(text, "x-" + tag.getTag().getName(), PlaceableClosingType.OPEN, tagCount, tag.getRid());
            // Unpaired tags appear after breaking, when a tag's partner ended up in another piece;
            // those go in as isolated placeables.
            if (hasBuddy(translatableList, tag)) {
               contentBuilder.addPlaceable(placeable);
            }
            else {
               contentBuilder.addIsolatedPlaceable(placeable);
            }
         }
         else if (tag.getTagType() == 2) {
            // The closing placeable holds only the end tag text; its reference id, the rid, pairs
            // it with the opening placeable.
            String text = "</" + tag.getTag().getName() + ">";
            TypedPlaceable placeable = createPlaceable(text, "x-" + tag.getTag().getName(), PlaceableClosingType.CLOSE, tagCount, tag.getRid());
            if (hasBuddy(translatableList, tag)) {
               contentBuilder.addPlaceable(placeable);
            }
            else {
               contentBuilder.addIsolatedPlaceable(placeable);
            }
         }
      }
   }

   // counts the tags of the whole current paragraph (the field), not of the given list
   private int calculateMaxTagCount(List<IDMLTag> tagList) {
      // Returns the count plus one, so a paragraph holding four tags gives 5.
      int maxTagCount = 0;
      for (int i = 0, max = translatableList.size(); i < max; i++) {
         IDMLTag tag = translatableList.get(i);
         if (tag.isTag()) {
            maxTagCount++;
         }
      }
      return maxTagCount + 1;
   }

   /*
    * Writes the text, turning every match of the internal tag pattern into a
    * standalone variable placeable.
    */
   private void handleTranslatableTextWithInlineTags(XliffTranslatableContentBuilder contentBuilder, String text, MutableInt tagCount,
         MutableInt inlineTagCount) {
      // Example with pattern \{[^}]+\} and text "Hello {name}!": text "Hello ", a variable
      // placeable {name} with the current inline id, then text "!". The inline counter is shared
      // by the whole piece, so each variable gets the next id.
      XliffPlaceableContentBuilder xPlaceableBuilder;
      int pos = 0;
      Matcher matcher = internalTagPattern.matcher(text);
      while (matcher.find(pos)) {
         if (matcher.start() > pos) {
            // write the internal text
            String line = text.substring(pos, matcher.start());
            writeTranslatableTextToContentBuilder(contentBuilder, line, tagCount);
         }

         // handle the new internal tag now
         xPlaceableBuilder = new XliffPlaceableContentBuilder();
         String variableName = matcher.group();
         xPlaceableBuilder.addText(variableName);
         PlaceableContentBuilder.PlaceableContent content = xPlaceableBuilder.getPlaceableContent();
         PlaceableTypeHolder type = PlaceableTypeHolder.createInstance("x-variable");
         TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, content, type, String.valueOf(inlineTagCount.intValue()));

         tag.setEquivText(" ");
         contentBuilder.addPlaceable(tag);
         inlineTagCount.increment();
         pos = matcher.end();
      }

      if (pos < text.length()) {
         // write the last piece of text too
         String line = text.substring(pos);
         writeTranslatableTextToContentBuilder(contentBuilder, line, tagCount);
      }
   }

   /*
    * Writes the text, turning paragraph and line separators and tabs into
    * break placeables as the strategies say.
    */
   private void writeTranslatableTextToContentBuilder(XliffTranslatableContentBuilder contentBuilder, String text, MutableInt tagCount) {
      // Plain characters gather in the buffer, which is flushed before each placeable so text and
      // placeables keep their order.
      StringBuffer sb = new StringBuffer();
      for (int i = 0, max = text.length(); i < max; i++) {
         // U+2029 always becomes a placeable; U+2028 only does so under the tag strategy.
         char ch = text.charAt(i);
         // NOTE use &#x2029; for Paragraph Break
         // NOTE use &#x2028; for Line Break
         if (ch == '\u2029' || ((ch == '\u2028') && "tag".equals(strategy2028))) {
            if (sb.length() > 0) {
               contentBuilder.addText(sb.toString());
               sb.setLength(0);
            }

            TypedPlaceable placeable;
            if (ch == '\u2028') {
               // u2028 is Line Feed
               placeable = createBreakPlaceable(BreakPlaceableType.LINE_FEED, PlaceableClosingType.STANDALONE, " ", tagCount);
            }
            else {
               // u2029 becomes a page break
               placeable = createBreakPlaceable(BreakPlaceableType.PAGE_BREAK, PlaceableClosingType.STANDALONE, " ", tagCount);
            }

            contentBuilder.addPlaceable(placeable);
         }
         else if (ch == '\u2028' && "none".equals(strategy2028)) {
            // With strategy none a line separator becomes a space, except for Far East source
            // locales, where it is dropped.
            if (!_sourceLocale.isFarEast())
               sb.append(' ');
         }
         else if (ch == '\t' && "tag".equals(strategyTab)) {
            // With the tag strategy a tab becomes a tab placeable; with none it stays in the text,
            // and with break breakTabs has already moved tab runs out into skeleton pieces.
            if (sb.length() > 0) {
               contentBuilder.addText(sb.toString());
               sb.setLength(0);
            }

            TypedPlaceable placeable = createBreakPlaceable(BreakPlaceableType.TAB, PlaceableClosingType.STANDALONE, " ", tagCount);
            contentBuilder.addPlaceable(placeable);
         }
         else {
            sb.append(ch);
         }
      }

      if (sb.length() > 0) {
         contentBuilder.addText(sb.toString());
      }
   }

   /**
    * Wraps a processing instruction in an x-pi placeable with the next tag id. Its display text
    * follows the instruction's text: 7 and 8 show as tab with a space as equivalent text, 18 as
    * page number, 19 as section marker; 3, 4 and any other value get no display text.
    */
   private TypedPlaceable createPiPlaceable(ProcessingInstruction pi, MutableInt tagCount) {
      XliffPlaceableContentBuilder xPlaceableBuilder = new XliffPlaceableContentBuilder();
      xPlaceableBuilder.addText(pi.asXML());
      PlaceableContentBuilder.PlaceableContent content = xPlaceableBuilder.getPlaceableContent();
      PlaceableTypeHolder type = PlaceableTypeHolder.createInstance("x-pi");
      tagCount.increment();
      TypedPlaceable result = new TypedPlaceable(PlaceableClosingType.STANDALONE, content, type, tagCount.toString());
      String text = pi.getText();
      if (text.equals("3") || text.equals("4")) {
         // no display text for these
      }
      else if (text.equals("7")) {
         result.setDisplayText("tab");
         result.setEquivText(" ");
      }
      else if (text.equals("8")) {
         result.setDisplayText("tab");
         result.setEquivText(" ");
      }
      else if (text.equals("18")) {
         result.setDisplayText("page number");
      }
      else if (text.equals("19")) {
         result.setDisplayText("section marker");
      }

      return result;
   }

   /**
    * Builds a placeable with the given text and type and the next tag id. Opening and closing
    * placeables also get the rid as reference id, which is how a pair is matched.
    */
   private TypedPlaceable createPlaceable(
      String text, String placeableType, PlaceableClosingType pos,
      MutableInt tagCount, int rid)
   {
      XliffPlaceableContentBuilder xPlaceableBuilder =
         new XliffPlaceableContentBuilder();
      xPlaceableBuilder.addText(text);
      PlaceableContentBuilder.PlaceableContent content = xPlaceableBuilder.getPlaceableContent();
      PlaceableTypeHolder type = PlaceableTypeHolder
         .createInstance(placeableType);
      tagCount.increment();
      TypedPlaceable result = new TypedPlaceable(pos, content, type,
         tagCount.toString());
      if (pos != PlaceableClosingType.STANDALONE)
      {
         result.setReferenceId(String.valueOf(rid));
      }

      return result;
   }

   /**
    * True when the list holds the partner of a start or end tag: the opposite tag type with the
    * same element name and rid. Any other tag type returns false.
    */
   private boolean hasBuddy(List<IDMLTag> translatableList, IDMLTag tag)
   {
      // looks for the matching opening or closing tag with the same name and rid
      if (tag.getTagType() == 1
         || tag.getTagType() == 2)
      {
         String tagName = tag.getTag().getName();
         int searchType = (tag.getTagType() == 1)
            ? 2
            : 1;
         int rid = tag.getRid();
         for (int i = 0, max = translatableList.size(); i < max; i++)
         {
            IDMLTag buddy = translatableList.get(i);
            if (buddy.getTagType() == searchType
               && buddy.getTag() != null
               && buddy.getTag().getName().equals(tagName)
               && buddy.getRid() == rid)
            {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Creates a break placeable of the given type with the next tag id and the given equivalent
    * text.
    */
   private TypedPlaceable createBreakPlaceable(PlaceableType placeableType,
      PlaceableClosingType closingType, String equivText,
      MutableInt tagCount)
   {
      tagCount.increment();
      TypedPlaceable typedPlaceable = placeableType.createPlaceable(
         closingType, tagCount.toString());
      typedPlaceable.setEquivText(equivText);
      return typedPlaceable;
   }

   /**
    * Rebuilds one paragraph from its pieces: skeleton pieces and non-extractable translatable
    * pieces are written back from the flattened tags, and every other translatable piece is
    * replaced by the next XLIFF paragraph. The XML text is parsed, put in place of the paragraph's
    * content, and the object elements are swapped back for the inline objects that were in the
    * paragraph before it was cleared.
    */
   protected void mergeParagraph(Element para,
      List<List<IDMLTag>> brokenTranslatableList)
   {
      // build target XML string containing merged paragraph
      StringBuffer targetXml = new StringBuffer();
      // add any translatable Properties prefix tags first
      targetXml.append(composeIDMLTagText(translatablePrefixList));
      segmentIDs.clear();
      for (int i = 0, max = brokenTranslatableList.size(); i < max; i++) 
      {
         // The field now points at the current piece.
         translatableList = brokenTranslatableList.get(i);
         // entries on even positions are written into the target as they are
         if (i%2 == 0) 
         {
            targetXml.append(composeIDMLTagText(translatableList));
         } 
         // entries on odd positions are merged from the next paragraph
         // only if they hold extractable translatable content
         else
         {
            // A non-extractable piece is written back as it was and takes no paragraph from the
            // iterator.
            if (!isExtractableTranslatable(translatableList)) 
            {
               targetXml.append(composeIDMLTagText(translatableList));
               continue;
            }
            if (_paraIterator.hasNext())
            {

               XliffParagraph xParagraph = _paraIterator.next();
               String id = xParagraph.getId();
               if (_unmerge != null && _unmerge.isUpdated(id)) 
               {
                  // A paragraph the unmerge pass reports as updated is replaced by its updated
                  // version.
                  xParagraph = _unmerge.getUpdatedParagraph(id);
               }

               // Whitespace and isolated tags of the paragraph are adjusted before its holders are
               // read.
               xParagraph.updateFEWhitespace();
               PhantomTagConverter converter = new PhantomTagConverter();
               converter.unbreakIsolated(xParagraph);
               // retrieve a list of TextHolders from the current paragraph
               ArrayList<String> currentIDs = new ArrayList<String>();
               // The piece's id list starts with the paragraph id and then gets each segment id.
               segmentIDs.add(currentIDs);
               currentIDs.add(xParagraph.getId());
               ArrayList<TextHolder> holders = new ArrayList<TextHolder>();
               for (Iterator cpIter = xParagraph.getSegmentsIterator().iterator(); cpIter.hasNext();)
               {
                  XliffSegment txlfSegment = (XliffSegment)cpIter.next();
                  if(isPreviewMode) {
                     insertHrefLinkTagToSegment(txlfSegment, segmentCounter);
                  }
                  currentIDs.add(txlfSegment.getId());
                  XliffWhitespace leadingWs = txlfSegment.getBeforeWhitespace();
                  if (leadingWs != null)
                  {
                     holders.addAll(XliffUtils.getContentAsList(leadingWs));
                  }
                  XliffSource sourceSegment = txlfSegment.getSource();
                  XliffTarget targetSegment = txlfSegment.getTarget();
                  List<TextHolder> sourceContent = XliffUtils.getContentAsList(sourceSegment);
                  // A segment without a target falls back to its source content.
                  if (targetSegment == null)
                  {
                     insertSegmentMarkersInSource(sourceContent, isPreviewMode);
                     holders.addAll(sourceContent);
                  }
                  else
                  {
                     List<TextHolder> targetContent = XliffUtils.getContentAsList(targetSegment);

                     // An empty target takes the source holders; in preview mode only their tags
                     // survive, with segment markers in place of the text.
                     if(targetContent.isEmpty()){
                        targetContent = copySourceTagsToTarget(sourceContent, isPreviewMode);
                     }else{
                        insertSegmentMarkersInTarget(targetContent, isPreviewMode);
                     }
                     holders.addAll(targetContent);
                     // Every holder gathered so far for this piece is checked, so each opening
                     // CharacterStyleRange placeable that needs the Turkish language attribute
                     // gets it; insertTurkishAppliedLanguageAttribute leaves placeables that
                     // already have one unchanged, so checking a holder again adds nothing.
                     for (TextHolder holder : holders) {
                        if (isValidCharacterStyleRangeHolder(brokenTranslatableList, holder, i)) {
                           insertTurkishAppliedLanguageAttribute(((UniversalPlaceable) holder));
                        }
                     }
                  }

                  XliffWhitespace trailingWs = txlfSegment.getAfterWhitespace();
                  if (trailingWs != null)
                  {
                     holders.addAll(XliffUtils.getContentAsList(trailingWs));
                  }
               }
               // composeContentText wraps runs of text in Content elements and places tag
               // placeables between them.
               targetXml.append(composeContentText(holders));
            }
            else {
               throw new RuntimeException("Need more paragraphs!");
            }
         }
      }
      // add any translatable Properties suffix tags now
      targetXml.append(composeIDMLTagText(translatableSuffixList));
      Element temp = null;
      try 
      {
         // The merged XML is parsed as a fragment; on failure the error is kept in mergeException,
         // a warning with the XML is sent, and the merge continues.
         temp = XmlParser.parseXmlFragment(targetXml.toString());
      } 
      catch (Throwable ex) 
      {
         mergeException = ex;
         warn("Merged XML error in " + _filename + ":\n" + targetXml);
         if (debug || debugFontMapping) {
            ex.printStackTrace();
         }
      }
      if (isPreviewMode) {
         hyperlinkInserter.setCallbackUrls(this.callbackUrls);
         hyperlinkInserter.insertHyperlinks(temp, segmentIDs, generatePreviewBookmarks);
      }

      // walk through "original" paragraph and copy inline elements from it into new paragraph
      List<Element> originalObjects = findInlineObjects(para);
      // The inline objects were collected just before this line, while the paragraph still held
      // them, in the same depth-first order in which visitParagraphContent numbered them, so
      // object n is element n-1 of that list.
      para.content().clear();
      // now add the translated text
      para.content().addAll(temp.content());

      List<Element> objects = (List<Element>) (List<?>) para.selectNodes(".//object");
      for (int i = 0, max = objects.size(); i < max; i++) 
      {
         Element object = objects.get(i);
         // Example: a paragraph holding a Footnote and then a Table has object ids 1 and 2, looked
         // up at list positions 0 and 1.
         int objectId = Integer.parseInt(object.attributeValue("id"));
         // retrieve parent and position of original object
         int index = object.getParent().indexOf(object);
         Element originalElement = originalObjects.get(objectId - 1);
         // replace object with original object that is retrieved from the position stored in its id ref attribute
         object.getParent().content().set(index, originalElement);
      }
   }

   /**
    * Adds AppliedLanguage with the Turkish value to the start tag held in the placeable, right
    * after its other attributes, when the attribute is absent. Example: <CharacterStyleRange
    * AppliedFont="A"> becomes <CharacterStyleRange AppliedFont="A" AppliedLanguage="$ID/Turkish">.
    */
   private static void insertTurkishAppliedLanguageAttribute(UniversalPlaceable holder) {
      String originalContent = holder.getContent().contentIterator().next().toString();

      if (!hasAttribute(originalContent, "AppliedLanguage")) {
         // The dollar sign is escaped because replaceFirst treats $ in the replacement text as a
         // group reference.
         String modifiedContent = originalContent.replaceFirst(
               "<CharacterStyleRange\\b([^>]*)",
               "<CharacterStyleRange$1"
               + " AppliedLanguage=\"\\$ID/Turkish\"");

         holder.editPlaceableContent(modifiedContent);
      }
   }

   /**
    * True when the string holds a start tag with whitespace after its name and a double-quoted
    * value for the given attribute; the name is quoted, so regex characters in it have no special
    * meaning.
    */
   public static boolean hasAttribute(String tagString, String attributeName) {
      String regex = "<\\w+\\s+[^>]*?" + Pattern.quote(attributeName) + "\\s*=\\s*\"[^\"]*\"[^>]*>";
      Pattern pattern = Pattern.compile(regex);
      Matcher matcher = pattern.matcher(tagString);
      return matcher.find();
   }

   /**
    * True only for an opening x-CharacterStyleRange placeable whose matching tag in piece i
    * carries the Turkish AppliedLanguage in the DOM. The placeable text comes from the XLIFF, so
    * it can lack the attribute that visitParagraph added to the element.
    */
   private static boolean isValidCharacterStyleRangeHolder(List<List<IDMLTag>> translatableList, TextHolder holder, int i) {
      if (holder instanceof TypedPlaceable) {
         TypedPlaceable typedHolder = (TypedPlaceable) holder;
         if (!typedHolder.isClosingTag() && "x-CharacterStyleRange".equals(typedHolder.getType().getType())) {
            IDMLTag idmlTag = getIdmlTag(translatableList, typedHolder, i);
            if (translatableList.isEmpty() || idmlTag == null) {
               return false;
            }
            Element tag = idmlTag.getTag();
            Attribute appliedLanguageAttr = tag.attribute("AppliedLanguage");
            return (appliedLanguageAttr != null && "$ID/Turkish".equals(appliedLanguageAttr.getValue()));
         }
      }
      return false;
   }

   /**
    * Finds the first tag in piece i whose rid equals the placeable's reference id; a placeable
    * without a reference id gives null.
    */
   private static IDMLTag getIdmlTag(List<List<IDMLTag>> translatableList, TypedPlaceable holder, int i) {
      //getting corresponding idmlTag from translatableList
      if (holder.getReferenceId() == null) {
         return null;
      }
      long referenceId = Long.parseLong(holder.getReferenceId());
      Optional<IDMLTag> optionalIDMLTag = translatableList.get(i).stream()
            .filter(Objects::nonNull)
            .filter(idmlTag -> idmlTag.getRid() == referenceId).findFirst();

      return  optionalIDMLTag.orElse(null);
   }


   /**
    * Replaces the text of a metadata li with the next paragraph's translation, whitespace
    * included.
    */
   protected void mergeMetadata(Element item, String text) 
   {
      if (_paraIterator.hasNext()) 
      {
         XliffParagraph xParagraph = _paraIterator.next();
         String id = xParagraph.getId();
         if (_unmerge != null && _unmerge.isUpdated(id)) 
         {
            xParagraph = _unmerge.getUpdatedParagraph(id);
         }

         String newText =  xParagraph.getTranslatedParagraphContent().getTextWithWhite();
         item.setText(newText);
      }
      else 
      {
         throw new RuntimeException("Need more metadata paragraphs!");
      }
   }

   /**
    * Writes the next paragraph's translation into the bookmark's Name attribute.
    */
   protected void mergeBookmark(Element bookmark, String name) 
   {
      if (_paraIterator.hasNext()) 
      {
         XliffParagraph xParagraph = _paraIterator.next();
         String id = xParagraph.getId();
         if (_unmerge != null && _unmerge.isUpdated(id)) 
         {
            xParagraph = _unmerge.getUpdatedParagraph(id);
         }

         String newText =  xParagraph.getTranslatedParagraphContent().getTextWithWhite();
         bookmark.addAttribute("Name", newText);
      }
      else 
      {
         throw new RuntimeException("Need more bookmark paragraphs!");
      }
   }

   /**
    * Writes the next paragraph's translation into the topic's Name attribute.
    */
   protected void mergeIndexTopic(Element topic, String name) 
   {
      if (_paraIterator.hasNext()) 
      {
         XliffParagraph xParagraph = _paraIterator.next();
         String id = xParagraph.getId();
         if (_unmerge != null && _unmerge.isUpdated(id)) 
         {
            xParagraph = _unmerge.getUpdatedParagraph(id);
         }

         String newText =  xParagraph.getTranslatedParagraphContent().getTextWithWhite();
         topic.addAttribute("Name", newText);
      }
      else 
      {
         throw new RuntimeException("Need more index topic paragraphs!");
      }
   }

   /**
    * Rebuilds the building blocks of a cross reference format from the next paragraph: placeables
    * are parsed back into their block elements, and each run of text becomes a new custom string
    * block.
    */
   protected void mergeCrossReferenceFormat(Element format)
   {
      if (_paraIterator.hasNext()) 
      {
         XliffParagraph xParagraph = _paraIterator.next();
         String id = xParagraph.getId();
         if (_unmerge != null && _unmerge.isUpdated(id)) 
         {
            xParagraph = _unmerge.getUpdatedParagraph(id);
         }

         xParagraph.updateFEWhitespace();
         PhantomTagConverter converter = new PhantomTagConverter();
         converter.unbreakIsolated(xParagraph);
         // retrieve a list of TextHolders from the current paragraph
         ArrayList<TextHolder> holders = new ArrayList<TextHolder>();
         for (Iterator cpIter = xParagraph.getSegmentsIterator().iterator(); cpIter.hasNext();)
         {
            XliffSegment txmlSegment = (XliffSegment)cpIter.next();
            // The segment is unsimplified before its source or target content is read.
            txmlSegment.unsimplify();
            XliffSource sourceSegment = txmlSegment.getSource();
            XliffTarget targetSegment = txmlSegment.getTarget();

            if (targetSegment == null)
            {
               List<TextHolder> sourceContent = XliffUtils.getContentAsList(sourceSegment);
               holders.addAll(sourceContent);
            }
            else
            {
               List<TextHolder> targetContent = XliffUtils.getContentAsList(targetSegment);
               holders.addAll(targetContent);
            }
         }

         // join neighbouring plain text holders
         for (int i=holders.size()-1; i > 0; --i) {
            // Walking backwards lets each join shrink the list without skipping entries: ["A",
            // "B", tag, "C"] becomes ["AB", tag, "C"].
            TextHolder holder2 = holders.get(i);
            TextHolder holder1 = holders.get(i-1);
            if (!(holder2 instanceof TypedPlaceable) && !(holder1 instanceof TypedPlaceable)) {
               holders.set(i-1, new TextHolder(holder1.getText()+holder2.getText()));
               holders.remove(i);
            }
         }

         // All children, whitespace included, are removed, and the blocks are added again with
         // fresh indentation.
         format.clearContent();
         String self = format.attributeValue("Self");
         for (int i=0, max=holders.size(); i < max; ++i){
            TextHolder holder = holders.get(i);
            format.addText("\n\t\t");
            if (holder instanceof TypedPlaceable) {
               Element temp = null;
               try {
                  // A placeable that does not parse is recorded and left out; the other blocks are
                  // still written.
                  temp = XmlParser.parseXmlFragment(holder.getText());
               } 
               catch (Throwable ex) {
                  mergeException = ex;
                  warn("Corrupt tag detected in " + _filename +
                        ", ignoring:\n" + holder.getText());
                  if (debug || debugFontMapping) {
                     ex.printStackTrace();
                  }
                  continue;
               }
               format.content().addAll(temp.content());
            }
            else {
               // The Self value is the format's Self plus BuildingBlock plus the holder index, so
               // it is unique within this format.
               format.addElement("BuildingBlock")
               .addAttribute("Self", self+"BuildingBlock"+i)
               .addAttribute("BlockType", "CustomStringBuildingBlock")
               .addAttribute("AppliedCharacterStyle", "n")
               .addAttribute("CustomText", holder.getText())
               .addAttribute("AppliedDelimiter", "$ID/")
               .addAttribute("IncludeDelimiter", "false");

            }
         }  
         format.addText("\n\t");
         if (format.elements().isEmpty()) {
         }

      }
      else 
      {
         throw new RuntimeException("Need more cross reference format paragraphs!");
      }
   }

   /**
    * Writes the next paragraph's translation into the CustomAltText attribute.
    */
   protected void mergeCustomAltText(Element exportOption, String text)
   {
      if (_paraIterator.hasNext()) 
      {
            XliffParagraph xParagraph = _paraIterator.next();
            String id = xParagraph.getId();
            if (_unmerge != null && _unmerge.isUpdated(id)) 
            {
               xParagraph = _unmerge.getUpdatedParagraph(id);
            }

            String newText =  xParagraph.getTranslatedParagraphContent().getTextWithWhite();
            exportOption.addAttribute("CustomAltText", newText);
      }
      else 
      {
         throw new RuntimeException("Need more custom alt text paragraphs!");
      }
   }

   /**
    * Writes the next paragraph's translation into the first Contents element below the variable.
    */
   protected void mergeTextVariable(Element textVariable, String text)
   {
      if (_paraIterator.hasNext()) 
      {
            XliffParagraph xParagraph = _paraIterator.next();
            String id = xParagraph.getId();
            if (_unmerge != null && _unmerge.isUpdated(id)) 
            {
               xParagraph = _unmerge.getUpdatedParagraph(id);
            }
            String newText =  xParagraph.getTranslatedParagraphContent().getTextWithWhite();
            Element content=(Element)textVariable.selectSingleNode(".//Contents");
            content.setText(newText);
      }
      else 
      {
         throw new RuntimeException("Need more custom alt text paragraphs!");
      }
   }

   /**
    * Writes the XLIFF text content of the next paragraph into the NumberingExpression attribute.
    */
   protected void mergeCustomBullet(Attribute customBullet, String text) {
      if (_paraIterator.hasNext())
      {
         XliffParagraph xParagraph = _paraIterator.next();

         String newText  = xParagraph.getTranslatedParagraphContent().getXliffTextContent();
         customBullet.setText(newText);
      }
      else
      {
         throw new RuntimeException("Need more custom bullet text paragraphs!");
      }
   }

   // in preview mode, keeps only the tags of the source and replaces its text with segment start/end markers
   private List<TextHolder> copySourceTagsToTarget(List<TextHolder> holders, boolean isPreviewMode){
      // Example in preview mode: [tag, "a", tag, "b", tag] becomes [tag, start marker, tag, end
      // marker, tag]; a single text holder becomes both markers, and a list without text gets no
      // markers. Outside preview mode the holders are copied unchanged.
      ArrayList<TextHolder> result = new ArrayList<>();
      if(!isPreviewMode){
         holders.forEach(textHolder -> {
            result.add(textHolder);
         });
         return result;
      }
      int startIndex = 0;
      int endIndex = 0;
      for(int i=0, max=holders.size(); i < max; ++i)
      {
         TextHolder holder = holders.get(i);
         if (!(holder instanceof TypedPlaceable))
         {
            startIndex = i;
            break;
         }
      }
      for(int i=holders.size()-1; i >= 0; --i)
      {
         TextHolder holder = holders.get(i);
         if (!(holder instanceof TypedPlaceable))
         {
            endIndex = i;
            break;
         }
      }
      for(int i=0, max=holders.size(); i < max; ++i)
      {
         TextHolder holder = holders.get(i);
         if (holder instanceof TypedPlaceable){
            result.add(holder);
         }else{
            holder = null;
            if(i == startIndex && i == endIndex){
               holder = new TextHolder("\ufff9\ufffb");
            }else if(i == startIndex){
               holder = new TextHolder("\ufff9");
            }else if(i == endIndex){
               holder = new TextHolder("\ufffb");
            }
            if(holder != null){
               result.add(holder);
            }
         }
      }
      return result;
   }

   // in preview mode, marks the first and last text holders with segment start/end markers
   private void insertSegmentMarkersInSource(List<TextHolder> holders, boolean isPreviewMode) {
      // Adds the start marker in front of the first text holder's text and the end marker after
      // the last one's; with one text holder both go on it, and a list without text is left as it
      // is.
      if(!isPreviewMode){
         return;
      }
      for (int i=0, max=holders.size(); i < max; ++i)
      {
         TextHolder holder = holders.get(i);
         if (!(holder instanceof TypedPlaceable))
         {
            holders.set(i, new TextHolder("\ufff9"+holder.getText()));
            break;
         }
      }
      for (int i=holders.size()-1; i >= 0; --i)
      {
         TextHolder holder = holders.get(i);
         if (!(holder instanceof TypedPlaceable))
         {
            holders.set(i, new TextHolder(holder.getText()+"\ufffb"));
            break;
         }
      }
   }

   /**
    * Puts the segment markers into a target. With text, it marks it as the source is marked;
    * without text it looks for a spot in this order: between an opening and a closing
    * CharacterStyleRange placeable that follow each other, after the first opening or before the
    * first closing CharacterStyleRange, before the first standalone lb placeable, and otherwise at
    * the start.
    */
   private void insertSegmentMarkersInTarget(List<TextHolder> holders, boolean isPreviewMode) {
      if (isPreviewMode == false) {
         return;
      }

      boolean hasText = false;
      for (int i = 0, max = holders.size(); i < max; i++) {
         TextHolder holder1 = holders.get(i);
         if (holder1 instanceof TypedPlaceable)
            continue;
         hasText = true;
         break;
      }

      if (hasText == true) {
         // A normal case, not an empty range like <CSR><CSR>marker here</CSR></CSR>
         insertSegmentMarkersInSource(holders, isPreviewMode);
         return;
      }

      // We must conjure up a good spot, such as between nested CSRs.

      boolean found = false;
      for (int i = 0, max = holders.size() - 1; i < max; i++) {
         TextHolder holder1 = holders.get(i);
         TextHolder holder2 = holders.get(i + 1);
         if ((holder1 instanceof TypedPlaceable == false)
               || (holder2 instanceof TypedPlaceable == false))
            continue;
         TypedPlaceable tag1 = (TypedPlaceable) holder1;
         TypedPlaceable tag2 = (TypedPlaceable) holder2;
         if ((tag1.getClosingType().equals(PlaceableClosingType.OPEN) == false)
               || (tag2.getClosingType().equals(PlaceableClosingType.CLOSE) == false))
            continue;
         if ((tag1.getType().getType().equals("x-CharacterStyleRange") == false)
               || (tag2.getType().getType().equals("x-CharacterStyleRange") == false))
            continue;

         // Example: [open CSR, close CSR] becomes [open CSR, markers, close CSR].
         holders.add(i + 1, new TextHolder("\ufff9\ufffb"));
         found = true;
         break;
      }
      if (found == false) {
         for (int i = 0, max = holders.size(); i < max; i++) {
            TextHolder holder2 = holders.get(i);
            if ((holder2 instanceof TypedPlaceable) == false)
               continue;
            TypedPlaceable tag2 = (TypedPlaceable) holder2;
            if ((tag2.getClosingType().equals(PlaceableClosingType.OPEN) == true)
                  && (tag2.getType().getType().equals("x-CharacterStyleRange") == true)) {
               // Put it just after the first opening CSR
               holders.add(i + 1, new TextHolder("\ufff9\ufffb"));
               found = true;
               break;
            }
            if ((tag2.getClosingType().equals(PlaceableClosingType.CLOSE) == true)
                  && (tag2.getType().getType().equals("x-CharacterStyleRange") == true)) {
               holders.add(i, new TextHolder("\ufff9\ufffb"));
               found = true;
               break;
            }
         }
      }
      if (found == false) {
         for (int i = 0, max = holders.size(); i < max; i++) {
            TextHolder holder2 = holders.get(i);
            if ((holder2 instanceof TypedPlaceable) == false)
               continue;
            TypedPlaceable tag2 = (TypedPlaceable) holder2;
            if ((tag2.getClosingType().equals(PlaceableClosingType.STANDALONE) == true)
                  && (tag2.getType().getType().equals("lb") == true)) {
               holders.add(i, new TextHolder("\ufff9\ufffb"));
               found = true;
               break;
            }
         }
      }
      if (found == false) {
         if (this.debug) {
            System.err.println("--------------");
            System.err.println("Dumping segment markers in hopeless spot!!");
            System.err.println(holders);
            for (int i = 0, max = holders.size(); i < max; i++)
               System.err.println(holders.get(i).getText());
            System.err.println("--------------");
         }
         holders.add(0, new TextHolder("\ufff9\ufffb"));
      }
   }

   /**
    * Returns the inline objects of the paragraph in document order, without looking inside an
    * inline object.
    */
   private List<Element> findInlineObjects(Element para) {
      ArrayList<Element> result = new ArrayList<Element>();
      findInlineObjects2(para, result);
      return result;
   }

   private void findInlineObjects2(Element element, List<Element> result) {
      List<Element> children = element.elements();
      for (int i = 0, max = children.size(); i < max; i++) {
         Element child = children.get(i);
         if (isInlineObject(child))
            result.add(child);
         else
            findInlineObjects2(child, result);
      }
   }

   /**
    * Returns the largest integer DestinationUniqueKey found in any XML part, plus one; non-numeric
    * values are ignored and no keys at all give 1. Example: keys 3 and 17 give 18.
    */
   private int getMaxUniqueDestination(List<String> filenames) {
      int result = 0;
      for (String filename : filenames) {
         if (!filename.endsWith(".xml"))
            continue;
         Document doc = readDocument(filename);
         List<Node> nodes = doc.getRootElement().selectNodes(".//@DestinationUniqueKey");
         for (int i = 0, max = nodes.size(); i < max; i++) {
            try {
               int val = Integer.parseInt(nodes.get(i).getText());
               if (val > result)
                  result = val;
            } catch (NumberFormatException e) {
            }
         }
      }
      result++;
      return result;
   }

   // now write out all the global hyperlinks
   private void generateHyperlinks(Document designmapDocument,
                                                   LinkedHashMap<String, String> globalHyperlinks) {
      // Replaces all hyperlinks and hyperlink destinations in designmap.xml with the preview ones.
      // For each entry, the key is the source Self and the value the URL; one URL destination and
      // one hyperlink are made with the same counter, so both loops must walk the key set in the
      // same order.
      Element root = designmapDocument.getRootElement();

      // Remove old ones
      List<Element> oldHyperlinks = root.elements("Hyperlink");
      for (int i = 0, max = oldHyperlinks.size(); i < max; i++) {
         Element elem = oldHyperlinks.get(i);
         removeElementWithWhitespace(elem);
      }
      List<Element> oldHyperlinkDestinations = root.elements("HyperlinkURLDestination");
      for (int i = 0, max = oldHyperlinkDestinations.size(); i < max; i++) {
         Element elem = oldHyperlinkDestinations.get(i);
         removeElementWithWhitespace(elem);
      }
      List<Element> oldHyperlinkPageDestinations = root.elements("HyperlinkPageDestination");
      for (int i = 0, max = oldHyperlinkPageDestinations.size(); i < max; i++) {
         Element elem = oldHyperlinkPageDestinations.get(i);
         removeElementWithWhitespace(elem);
      }
      List<Element> oldHyperlinkExternalPageDestinations = root
            .elements("HyperlinkExternalPageDestination");
      for (int i = 0, max = oldHyperlinkExternalPageDestinations.size(); i < max; i++) {
         Element elem = oldHyperlinkExternalPageDestinations.get(i);
         removeElementWithWhitespace(elem);
      }
      List<Element> oldHyperlinkPageItemSources = root.elements("HyperlinkPageItemSource");
      for (int i = 0, max = oldHyperlinkPageItemSources.size(); i < max; i++) {
         Element elem = oldHyperlinkPageItemSources.get(i);
         removeElementWithWhitespace(elem);
      }

      // Find out the "count" value that is higher than all existing entries.
      int count = maxUniqueDestination;

      // Insert <HyperlinkURLDestination> (list of URLs)
      ArrayList<Node> newNodes = new ArrayList<Node>();

      Set<String> selfs = globalHyperlinks.keySet();
      for (String self : selfs) {
         String name = globalHyperlinks.get(self);
         Element destination = DocumentHelper.createElement("HyperlinkURLDestination");
         // Example: with maxUniqueDestination 18 the first entry gets APDESTINATION18 with key 18,
         // and below its hyperlink APHYPERLINK18 points to
         // HyperlinkURLDestination/APDESTINATION18.
         destination.addAttribute("Self", "HyperlinkURLDestination/APDESTINATION" + count);
         destination.addAttribute("DestinationUniqueKey", String.valueOf(count));
         destination.addAttribute("Name", "APURL" + count);
         destination.addAttribute("DestinationURL", name);
         destination.addAttribute("Hidden", "true");
         newNodes.add(DocumentHelper.createText("\n\t"));
         newNodes.add(destination);
         count++;
      }

      // The URL and page destinations were removed above, so this position comes from the later
      // choices of getHyperlinkURLDestinationInsertPosition.
      int insertPosition = getHyperlinkURLDestinationInsertPosition(root);
      root.content().addAll(insertPosition, newNodes);
      newNodes.clear();

      // Next insert <Hyperlink> (list of hyperlinks that use URLs)
      count = this.maxUniqueDestination;
      for (String self : selfs) {
         String name = globalHyperlinks.get(self);
         Element hyperlink = DocumentHelper.createElement("Hyperlink");
         hyperlink.addAttribute("Self", "APHYPERLINK" + count);
         hyperlink.addAttribute("Name", name);
         hyperlink.addAttribute("Source", self);
         hyperlink.addAttribute("Visible", "false");
         hyperlink.addAttribute("Highlight", "None");
         hyperlink.addAttribute("Width", "Thin");
         hyperlink.addAttribute("BorderStyle", "Solid");
         hyperlink.addAttribute("Hidden", "false");
         hyperlink.addAttribute("DestinationUniqueKey", String.valueOf(count));
         hyperlink.addText("\n\t\t");
         Element properties = hyperlink.addElement("Properties");
         properties.addText("\n\t\t\t");
         properties.addElement("BorderColor").addAttribute("type", "enumeration").setText("Black");
         properties.addText("\n\t\t\t");
         properties.addElement("Destination").addAttribute("type", "object")
               .setText("HyperlinkURLDestination/APDESTINATION" + count);

         properties.addText("\n\t\t");
         hyperlink.addText("\n\t");
         newNodes.add(DocumentHelper.createText("\n\t"));
         newNodes.add(hyperlink);
         count++;
      }
      // Hyperlinks, page item sources and external page destinations were removed above, so this
      // falls back to the position after the URL destinations just inserted.
      insertPosition = getHyperlinkInsertPosition(root);
      root.content().addAll(insertPosition, newNodes);
      newNodes.clear();
   }

   // now write out all the global bookmarks
   private void generateBookmarks(Document designmapDocument,
                                                 LinkedHashMap<String, String> globalBookmarks) {
      // Adds one Bookmark per entry, the key being its name and the value its destination; ids run
      // APBOOKMARK1, APBOOKMARK2 and so on, and existing bookmarks are kept.
      Element root = designmapDocument.getRootElement();

      int insertPosition = getBookmarkInsertPosition(root);
      ArrayList<Node> newNodes = new ArrayList<Node>();

      int count = 1;
      Set<String> names = globalBookmarks.keySet();
      for (String name : names) {
         String self = globalBookmarks.get(name);
         Element bookmark = DocumentHelper.createElement("Bookmark");
         bookmark.addAttribute("Self", "APBOOKMARK" + count);
         bookmark.addAttribute("Name", name);
         bookmark.addAttribute("Destination", self);
         newNodes.add(DocumentHelper.createText("\n\t"));
         newNodes.add(bookmark);
         count++;
      }
      root.content().addAll(insertPosition, newNodes);
   }

   /**
    * Insertion index in the root content: after the last URL destination, else after the last page
    * destination, else after the last Story, else at the end.
    */
   private int getHyperlinkURLDestinationInsertPosition(Element root) {
      List<Element> temp = root.elements("HyperlinkURLDestination");
      if (temp.size() > 0)
         return root.indexOf(temp.get(temp.size() - 1)) + 1;

      // After last page destination
      temp = root.elements("HyperlinkPageDestination");
      if (temp.size() > 0)
         return root.indexOf(temp.get(temp.size() - 1)) + 1;

      // After last <Story>
      temp = root.elements("Story");
      if (temp.size() > 0)
         return root.indexOf(temp.get(temp.size() - 1)) + 1;

      // Last, just include before the DesignMap end </Document>
      return root.content().size();
   }

   /**
    * After the last Hyperlink, else after the last page item source or external page destination,
    * else where URL destinations go.
    */
   private int getHyperlinkInsertPosition(Element root) {
      List<Element> temp = root.elements("Hyperlink");
      if (temp.size() > 0)
         return root.indexOf(temp.get(temp.size() - 1)) + 1;

      // After last HyperlinkPageItemSource
      temp = root.elements("HyperlinkPageItemSource");
      if (temp.size() > 0)
         return root.indexOf(temp.get(temp.size() - 1)) + 1;

      // After last HyperlinkExternalPageDestination
      temp = root.elements("HyperlinkExternalPageDestination");
      if (temp.size() > 0)
         return root.indexOf(temp.get(temp.size() - 1)) + 1;

      // No, fall back on the URL destination position
      return getHyperlinkURLDestinationInsertPosition(root);
   }

   private int getBookmarkInsertPosition(Element root) {
      List<Element> temp = root.elements("Bookmark");
      if (temp.size() > 0)
         return root.indexOf(temp.get(temp.size() - 1)) + 1;

      // After last mapping
      temp = root.elements("mapping");
      if (temp.size() > 0)
         return root.indexOf(temp.get(temp.size() - 1)) + 1;

      // Fall-back on hyperlinks, which go before
      return getHyperlinkInsertPosition(root);
   }

   /**
    * Builds the text of a piece from its text entries, with a newline for each Br, and asks
    * extractionSupport; a null piece is not extractable.
    */
   protected boolean isExtractableTranslatable(List<IDMLTag> translatableList) {

      if (translatableList == null)
         return false;

      StringBuffer sb = new StringBuffer();
      for (int i = 0, max = translatableList.size(); i < max; i++) {
         IDMLTag idmlTag = translatableList.get(i);
         if (idmlTag.getTagType() == 0)
            sb.append(idmlTag.getDisplayText());
         else
         if ( (idmlTag.getTagType() == 3)
               && (idmlTag.getTag().getName().equals("Br") == true))
            sb.append("\n"); // <Br/> becomes line breaks
      }

      String text = sb.toString();
      return extractionSupport.isExtractable(text);
   }

   /**
    * Writes the element's start tag with all attributes, values entity-encoded, and no children or
    * end tag; those come from the following entries.
    */
   protected String createAttributeTag(Element element) {
      StringBuffer sb = new StringBuffer("<").append(element.getName());
      List<Attribute> attrs = element.attributes();
      for (int i = 0, max = attrs.size(); i < max; i++) {
         Attribute attr = attrs.get(i);
         sb.append(" ").append(attr.getName()).append("=\"");
         sb.append(XmlUtils.encodeXmlEntitiesFull(attr.getValue())).append("\"");
      }
      sb.append(">");

      return sb.toString();
   }

   /**
    * Every version, including a missing one, gets the version 3 rules.
    */
   private void setExtractionRules(String version) {
      if ("3".equals(version))
         setExtractionRulesV3();
      else
         setExtractionRulesV3(); // other versions also use the v3 rules
   }

   // Element names treated as inline objects
   private void setExtractionRulesV3() {
      // These elements are kept whole as one placeable and copied back on merge, so their own text
      // is not part of the paragraph; ParagraphStyleRanges inside them are still collected
      // separately by collectParagraphs.
      inlineObjectRules.add("Footnote");
      inlineObjectRules.add("GaijiOwnedItem");
      inlineObjectRules.add("Note");
      inlineObjectRules.add("Table");
      inlineObjectRules.add("TextVariableInstance");
      inlineObjectRules.add("HyperlinkTextDestination");
      inlineObjectRules.add("Change");
      inlineObjectRules.add("HiddenText");
      inlineObjectRules.add("DTD");
      inlineObjectRules.add("Oval");
      inlineObjectRules.add("Rectangle");
      inlineObjectRules.add("GraphicLine");
      inlineObjectRules.add("Polygon");
      inlineObjectRules.add("Group");
      inlineObjectRules.add("TextFrame");
      inlineObjectRules.add("Button");
      inlineObjectRules.add("FormField");
      inlineObjectRules.add("MultiStateObject");
      inlineObjectRules.add("EPSText");
      inlineObjectRules.add("PageReference");
      inlineObjectRules.add("ParagraphDestination");
      inlineObjectRules.add("Movie");
      inlineObjectRules.add("Sound");
   }

   private boolean isInlineObject(Element elem) {
      return inlineObjectRules.contains(elem.getName());
   }

   /**
    * Rejects a missing or nonexistent file, an extension other than idml or icml, and an idml that
    * is not a ZIP; listeners hear the reason before the exception.
    */
   private void validateInput() {

      if (_filename == null || !new File(_filename).exists()) {
         speak("Extraction error: no input specified.");
         throw new RuntimeException(Messages.getString("IDMLFilter.0")); //$NON-NLS-1$
      }

      if (!_filename.toLowerCase(Locale.US.getJdkLocale()).endsWith("idml") //$NON-NLS-1$
            && !_filename.toLowerCase(Locale.US.getJdkLocale()).endsWith("icml")) { //$NON-NLS-1$
         speak("Extraction error: unrecognized IDML filename specified.");
         throw new RuntimeException(Messages.getString("IDMLFilter.0")); //$NON-NLS-1$
      }

      if (_filename.toLowerCase(Locale.US.getJdkLocale()).endsWith("idml")) { //$NON-NLS-1$

         // IDML is a ZIP file
         if (!UnzipUtil.isZipFile(_filename)) {
            speak("Extraction error: IDML file is not a ZIP.");
            throw new RuntimeException(Messages.getString("IDMLFilter.1")); //$NON-NLS-1$
         }

      }

   }

   /**
    * A merge needs either an XliffDocument or a paragraph map.
    */
   private void validateAlignerInput() {

      if (_doc == null && _paragraphs == null) {
         speak("Merge error: no XliffDocument or XliffPagraphs specified.");
         throw new RuntimeException("merger: no XliffDocument or XliffParagraph map specified");
      }

   }

   /** Accept tracked changes and remove elements marked as deleted. */
   private void acceptTrackedChanges(Element root) {
      // Remove all deleted elements
      List<Element> changes = (List<Element>) (List<?>) root.selectNodes(".//Change[@ChangeType='DeletedText']");
      // Deleted text is removed entirely, while inserted and moved text lose only the Change
      // wrapper and keep their content in place; Change elements of other types remain and are
      // treated as inline objects.
      for (int i = 0, max = changes.size(); i < max; i++)
         changes.get(i).detach();
      // Remove wrappers for inserted text
      changes = (List<Element>) (List<?>) root.selectNodes(".//Change[@ChangeType='InsertedText']");
      for (int i = 0, max = changes.size(); i < max; i++) {
         XmlUtils.removeElementPullupContent(changes.get(i));
      }
      // Remove wrappers for moved text
      changes = (List<Element>) (List<?>) root.selectNodes(".//Change[@ChangeType='MovedText']");
      for (int i = 0, max = changes.size(); i < max; i++) {
         XmlUtils.removeElementPullupContent(changes.get(i));
      }
   }

   /**
    * For each paragraph, strips tracking (if enabled), kerning, leading (if enabled) and miter
    * limit from its direct CharacterStyleRange children, both as attributes and as Properties
    * children. An emptied Properties is removed, so ranges that differed only in these settings
    * become equal and mergeCSRs can join them.
    */
   private void removeKerningAndSimplify(List<Element> paraRanges) {

      for (int i = 0, max = paraRanges.size(); i < max; i++) {
         Element paraRange = paraRanges.get(i);
         List<Element> charRanges = paraRange.elements("CharacterStyleRange");

         for (int j = 0, jmax = charRanges.size(); j < jmax; j++) {
            Element charRange = charRanges.get(j);

            // A null value removes the attribute
            if (this.isDeleteTracking)
               charRange.addAttribute("Tracking", null);
            charRange.addAttribute("KerningMethod", null);
            charRange.addAttribute("KerningValue", null);
            if (this.isDeleteLeading)
               charRange.addAttribute("Leading", null);
            charRange.addAttribute("MiterLimit", null);

            Element properties = charRange.element("Properties");
            if (properties != null) {
               if (this.isDeleteTracking)
                  removeElementWithWhitespace(properties.element("Tracking"));
               removeElementWithWhitespace(properties.element("KerningMethod"));
               removeElementWithWhitespace(properties.element("KerningValue"));
               if (this.isDeleteLeading)
                  removeElementWithWhitespace(properties.element("Leading"));
               removeElementWithWhitespace(properties.element("MiterLimit"));
               if (properties.elements().size() == 0) {
                  removeElementWithWhitespace(properties);
                  properties = null;
               }
            }
         }
         mergeCSRs(paraRange);
      }

   }

   // Deletes element (e.g., child of <PRange>), and whitespace right before it
   private void removeElementWithWhitespace(Element elem) {
      // A null element is ignored; only the single node just before the element is removed, and
      // only when it is blank text.
      if (elem == null)
         return;
      int index = elem.getParent().indexOf(elem);
      index--;
      if (index >= 0) {
         Node ws = elem.getParent().content().get(index);
         if (ws.getNodeType() == Node.TEXT_NODE && StringUtils.isBlank(ws.getText()))
            ws.detach();
      }
      // Delete the element last
      elem.detach();
   }

   /**
    * Joins neighbouring CharacterStyleRange children that have equal attributes and equal
    * Properties. After a join the first range stays current, so a run of three equal ranges
    * becomes one.
    */
   private void mergeCSRs(Element paraRange) {
      Element prevElement = null;

      // Identify CSRs that can combine, and move their content together
      for (Element paraElement : paraRange.elements()) {
         if (prevElement == null) {
            prevElement = paraElement;
            continue;
         }
         if (paraElement.getName().equals("CharacterStyleRange")
               && prevElement.getName().equals("CharacterStyleRange")) {
            if (haveEqualAttributes(prevElement, paraElement)
                  && haveEqualProperties(prevElement, paraElement)
                  && canCombineCSRs(prevElement, paraElement)) {
               // Drop the Properties of the second CSR, then move its children into the first
               Element property = paraElement.element("Properties");
               paraElement.remove(property);

               for (Element elem : paraElement.elements()) {
                  paraElement.remove(elem);
                  // If prevElement ends with a Content child, combine the Contents
                  if (elem.getName().equals("Content")
                        && prevElement.element("Content") != null
                        && prevElement.elements().get(prevElement.elements().size() - 1).getName()
                              .equals("Content")) {
                     // Example: <CSR><Content>Hel</Content></CSR><CSR><Content>lo</Content></CSR>
                     // ends as one range with one Content holding Hello.
                     Element lastContent = prevElement.elements().get(prevElement.elements().size() - 1);
                     lastContent.appendContent(elem);
                  } else
                     prevElement.add(elem);
               }

               // Remove the now empty paraElement
               removeElementWithWhitespace(paraElement);

            } else
               prevElement = paraElement;
         } else
            prevElement = paraElement;
      }

   }

   // True when both elements carry the same attributes with the same values.
   private boolean haveEqualAttributes(Element first, Element second) {

      // Attribute order does not matter, as both sides are compared as maps from name to value.
      HashMap<String, String> firstMap = new HashMap<String, String>();
      HashMap<String, String> secondMap = new HashMap<String, String>();

      List<Attribute> firstAttrList = first.attributes();
      for (Attribute item : firstAttrList) {
         firstMap.put(item.getName(), item.getValue());
      }

      List<Attribute> secondAttrList = second.attributes();
      for (Attribute item : secondAttrList) {
         secondMap.put(item.getName(), item.getValue());
      }

      return firstMap.equals(secondMap);
   }

   /**
    * Equal when both lack Properties or NodeComparator finds the two Properties identical; one
    * present and one missing is unequal.
    */
   private boolean haveEqualProperties(Element first, Element second) {

      // Check if "Properties" child elements exist
      Element firstProperty = first.element("Properties");
      Element secondProperty = second.element("Properties");

      if ((firstProperty == null) && (secondProperty == null)) {
         // Fine, no <Properties> child to deal with
         return true;

      } else if ((firstProperty != null) && (secondProperty != null)) {
         // We have two Properties branches to compare
         NodeComparator comparator = new NodeComparator();
         int i = comparator.compare(firstProperty, secondProperty);
         return i == 0 ? true : false;

      } else {
         // Only one has children - quick way
         return false;
      }

   }

   // A CSR holding only a PageReference is not combined
   private boolean canCombineCSRs(Element first, Element second) {
      // Only the first range is checked, so a range holding just a PageReference is never joined
      // with the range after it.
      List<Element> firstChildren = first.elements();
      if (firstChildren.size() == 1 && firstChildren.get(0).getName().equals("PageReference"))
         return false;
      return true;
   }

   /**
    * Adds the Self id of every hidden layer whose Name is not in the extractable list; with an
    * empty or null list every hidden layer is added.
    */
   private void collectHiddenLayers(Document designMapDoc, List<String> layers,
                                                    List<String> extractableHiddenLayers) {
      // Collect hidden layers so that text can be skipped
      List<Element> hiddenLayers = (List<Element>) (List<?>) designMapDoc.selectNodes("/Document/Layer[@Visible='false']");
      for (int i = 0, max = hiddenLayers.size(); i < max; i++) {
         Element layer = hiddenLayers.get(i);
         String name = layer.attributeValue("Name");
         if (CollectionUtils.isEmpty(extractableHiddenLayers)
               || !extractableHiddenLayers.contains(name))
            layers.add(layer.attributeValue("Self"));
      }
   }

   private void collectLockedLayers(Document designMapDoc, List<String> layers) {
      // Collect locked layers so that text can be skipped
      List<Element> lockedLayers = (List<Element>) (List<?>) designMapDoc.selectNodes("/Document/Layer[@Locked='true']");
      for (int i = 0, max = lockedLayers.size(); i < max; i++) {
         Element layer = lockedLayers.get(i);
         layers.add(layer.attributeValue("Self"));
      }
   }

   // Collect TOC stories
   private void collectTOCStories(Document storyDoc, List<String> tocStoryList) {
      // Adds the story's Self when AppliedTOCStyle is anything but n and UserText is missing or
      // false; a story without AppliedTOCStyle also passes the first test.
      Element story = storyDoc.getRootElement().element("Story");

      String tocStyle = story.attributeValue("AppliedTOCStyle");
      if (!"n".equals(tocStyle)) {
         String userText = story.attributeValue("UserText");
         if (userText == null || "false".equals(userText)) {
            tocStoryList.add(story.attributeValue("Self"));
         }
      }
   }

   /**
    * Collects the Story attribute of each IndexInstanceType named $ID/Index in designmap.xml.
    */
   private void collectIndexStories(Document designMapDoc) {
      List<Element>indexes = (List<Element>) (List<?>) designMapDoc.selectNodes("/" + "Document" + "/Properties/InstanceList/IndexInstanceType[@Name='$ID/Index']");
      indexStories = new ArrayList<String>();
      int max = indexes.size();
      for (int i = 0; i < max; i++) {
         Element index = indexes.get(i);

         indexStories.add(index.attributeValue("Story"));
      }
   }

   private boolean isIndexStory(String story) {
      return indexStories.contains(story);
   }

   /**
    * Sets each AppliedFont element to the target family name when isFontReplaceable allows it for
    * that font and the Self of its enclosing style.
    */
   private void replaceStylesAppliedFont(Document xmlDoc) {
      String styleSelf = null;

      List<Element>appliedFontList = (List<Element>) (List<?>) xmlDoc.selectNodes("//" + "AppliedFont");
      int max = appliedFontList.size();
      for (int i = 0; i < max; i++) {
         Element element = appliedFontList.get(i);
         String appliedFont = element.getTextTrim();

         Element styleElement = getStyleElement(element);
         if (styleElement != null) {
            styleSelf = styleElement.attributeValue("Self");
         }

         if (isFontReplaceable(appliedFont, styleSelf) && StringUtils.isNotBlank(targetLocaleDefaultFontFamilyName)) {
            if (debugFontMapping) {
               System.err.println("Font " + appliedFont + " in style " + styleSelf + " is updated to " + targetLocaleDefaultFontFamilyName + ".");
            }
            element.setText(targetLocaleDefaultFontFamilyName);
         } else {
            if (debugFontMapping) {
               System.err.println("Font " + appliedFont + " in style " + styleSelf + " is not updated.");
            }
         }
      }
   }

   // Decides whether fonts must be mapped, i.e. whether source and target locales use different writing scripts.
   // The numbers are the writing script ids used by the WritingScript attribute of the fonts.
   private boolean isProcessFontmapping(Locale srcLocale, Locale trgLocale) {
      // get source locale category
      if (srcLocale.isJapanese())
         sourceLocaleWritingScript = 1;
      else if (srcLocale.isChineseTraditional())
         sourceLocaleWritingScript = 25;
      else if (srcLocale.isChinese() || srcLocale.isChineseSimplified())
         sourceLocaleWritingScript = 2;
      else if (srcLocale.isKorean())
         sourceLocaleWritingScript = 3;
      else if (srcLocale.isArabic())
         sourceLocaleWritingScript = 4;
      else if (srcLocale.isHebrew())
         sourceLocaleWritingScript = 5;
      else if (srcLocale.isGreek())
         sourceLocaleWritingScript = 6;
      else if (srcLocale.isRussian()
            || srcLocale.getLanguage().equals("be")		// Byelorussian
            || srcLocale.getLanguage().equals("uk")		// Ukrainian
            || srcLocale.getLanguage().equals("kk")		// Kazakh
            || srcLocale.getLanguage().equals("tk")		// Turkmen
            || srcLocale.getLanguage().equals("bg")		// Bulgarian
            || srcLocale.getLanguage().equals("ky")		// Kyrgyz
      )
         sourceLocaleWritingScript = 7;
      else if (srcLocale.isHindi()
         || srcLocale.getLanguage().equals("ne")
         || srcLocale.getLanguage().equals("mr")
      )
         sourceLocaleWritingScript = 9;
      else if (srcLocale.getLanguage().equals("pa"))
         sourceLocaleWritingScript = 10;
      else if (srcLocale.getLanguage().equals("gu"))
         sourceLocaleWritingScript = 11;
      else if (srcLocale.getLanguage().equals("or"))
         sourceLocaleWritingScript = 12;
      else if (srcLocale.getLanguage().equals("bn"))
         sourceLocaleWritingScript = 13;
      else if (srcLocale.getLanguage().equals("ta"))
         sourceLocaleWritingScript = 14;
      else if (srcLocale.getLanguage().equals("te"))
         sourceLocaleWritingScript = 15;
      else if (srcLocale.getLanguage().equals("kn"))
         sourceLocaleWritingScript = 16;
      else if (srcLocale.getLanguage().equals("ml"))
         sourceLocaleWritingScript = 17;
      else if (srcLocale.getLanguage().equals("si"))
         sourceLocaleWritingScript = 18;
      else if (srcLocale.getLanguage().equals("my"))
         sourceLocaleWritingScript = 19;
      else if (srcLocale.getLanguage().equals("km"))
         sourceLocaleWritingScript = 20;
      else if (srcLocale.isThai())
         sourceLocaleWritingScript = 21;
      else if (srcLocale.getLanguage().equals("lo"))
         sourceLocaleWritingScript = 22;
      else if (srcLocale.getLanguage().equals("ka"))
         sourceLocaleWritingScript = 23;
      else if (srcLocale.getLanguage().equals("hy"))
         sourceLocaleWritingScript = 24;
      else if (srcLocale.getLanguage().equals("bo"))
         sourceLocaleWritingScript = 26;
      else if (srcLocale.getLanguage().equals("mn"))
         sourceLocaleWritingScript = 27;
      else if (srcLocale.getLanguage().equals("am"))
         sourceLocaleWritingScript = 28;
      else if (srcLocale.getLanguage().equals("po")
         || srcLocale.getLanguage().equals("cs")
         || srcLocale.getLanguage().equals("sk")
         || srcLocale.getLanguage().equals("sl")
         || srcLocale.getLanguage().equals("hu")
         || srcLocale.getLanguage().equals("ro")
      )
         sourceLocaleWritingScript = 29;
      else if (srcLocale.getLanguage().equals("vi"))
         sourceLocaleWritingScript = 30;
      else if (srcLocale.getLanguage().equals("fa")
         || srcLocale.getLanguage().equals("ps")
         || srcLocale.getLanguage().equals("ur")
      )
         sourceLocaleWritingScript = 31;
      else if (srcLocale.isWesternLocale())
         sourceLocaleWritingScript = 0;

      // get target locale category
      if (trgLocale.isJapanese())
         targetLocaleWritingScript = 1;
      else if (trgLocale.isChineseTraditional())
         targetLocaleWritingScript = 25;
      else if (trgLocale.isChinese() ||
            trgLocale.isChineseSimplified())
         targetLocaleWritingScript = 2;
      else if (trgLocale.isKorean())
         targetLocaleWritingScript = 3;
      else if (trgLocale.isArabic())
         targetLocaleWritingScript = 4;
      else if (trgLocale.isHebrew())
         targetLocaleWritingScript = 5;
      else if (trgLocale.isGreek())
         targetLocaleWritingScript = 6;
      else if (trgLocale.isRussian()
            || trgLocale.getLanguage().equals("be")		// Byelorussian
            || trgLocale.getLanguage().equals("uk")		// Ukrainian
            || trgLocale.getLanguage().equals("kk")		// Kazakh
            || trgLocale.getLanguage().equals("tk")		// Turkmen
            || trgLocale.getLanguage().equals("bg")		// Bulgarian
            || trgLocale.getLanguage().equals("ky")		// Kyrgyz
      )
         targetLocaleWritingScript = 7;
      else if (trgLocale.isHindi()
         || trgLocale.getLanguage().equals("ne")
         || trgLocale.getLanguage().equals("mr")
      )
         targetLocaleWritingScript = 9;
      else if (trgLocale.getLanguage().equals("pa"))
         targetLocaleWritingScript = 10;
      else if (trgLocale.getLanguage().equals("gu"))
         targetLocaleWritingScript = 11;
      else if (trgLocale.getLanguage().equals("or"))
         targetLocaleWritingScript = 12;
      else if (trgLocale.getLanguage().equals("bn"))
         targetLocaleWritingScript = 13;
      else if (trgLocale.getLanguage().equals("ta"))
         targetLocaleWritingScript = 14;
      else if (trgLocale.getLanguage().equals("te"))
         targetLocaleWritingScript = 15;
      else if (trgLocale.getLanguage().equals("kn"))
         targetLocaleWritingScript = 16;
      else if (trgLocale.getLanguage().equals("ml"))
         targetLocaleWritingScript = 17;
      else if (trgLocale.getLanguage().equals("si"))
         targetLocaleWritingScript = 18;
      else if (trgLocale.getLanguage().equals("my"))
         targetLocaleWritingScript = 19;
      else if (trgLocale.getLanguage().equals("km"))
         targetLocaleWritingScript = 20;
      else if (trgLocale.isThai())
         targetLocaleWritingScript = 21;
      else if (trgLocale.getLanguage().equals("lo"))
         targetLocaleWritingScript = 22;
      else if (trgLocale.getLanguage().equals("ka"))
         targetLocaleWritingScript = 23;
      else if (trgLocale.getLanguage().equals("hy"))
         targetLocaleWritingScript = 24;
      else if (trgLocale.getLanguage().equals("bo"))
         targetLocaleWritingScript = 26;
      else if (trgLocale.getLanguage().equals("mn"))
         targetLocaleWritingScript = 27;
      else if (trgLocale.getLanguage().equals("am"))
         targetLocaleWritingScript = 28;
      else if (trgLocale.getLanguage().equals("po")
         || trgLocale.getLanguage().equals("cs")
         || trgLocale.getLanguage().equals("sk")
         || trgLocale.getLanguage().equals("sl")
         || trgLocale.getLanguage().equals("hu")
         || trgLocale.getLanguage().equals("ro")
      )
         targetLocaleWritingScript = 29;
      else if (trgLocale.getLanguage().equals("vi"))
         targetLocaleWritingScript = 30;
      else if (trgLocale.getLanguage().equals("fa")
         || trgLocale.getLanguage().equals("ps")
         || trgLocale.getLanguage().equals("ur")
      )
         targetLocaleWritingScript = 31;
      else if (trgLocale.isWesternLocale())
         targetLocaleWritingScript = 0;

      // Compare the source and target Writing Systems
      if (targetLocaleWritingScript != -1 && sourceLocaleWritingScript == targetLocaleWritingScript) {
         // Mapping is skipped only when the target falls in a known script group equal to the
         // source's. Example: a Japanese target gives 1 and a Western source 0, so mapping runs;
         // an unmatched target keeps -1, so mapping runs as well. A locale in no group keeps the
         // field's earlier value.
         if (debug || debugFontMapping) {
            System.err.println("Font mapping between " + srcLocale + " (" + sourceLocaleWritingScript + ") and " + trgLocale + " (" + targetLocaleWritingScript + ") is not needed.");
         }
         return false;
      } else {
         if (debug || debugFontMapping) {
            System.err.println("Font mapping between " + srcLocale + " (" + sourceLocaleWritingScript + ") and " + trgLocale + " (" + targetLocaleWritingScript + ") is needed.");
         }
         return true;
      }
   }

   // Retrieve the default FontFamily element and name of the target locale from the font map
   private void populateTargetLocaleDefaultFontFamily(Locale targetLocale) {
      // The name is cleared first, so a font map without a family for the target's group leaves it
      // null and no font is replaced.
      targetLocaleDefaultFontFamilyName = null;
      // Group name compared with the locale attribute of FontFamily entries in the font map; a
      // locale in no group stays UNKNOWN.
      String languageGroup = "UNKNOWN";

      // get target locale category
      if (targetLocale.isJapanese())
         languageGroup = "JAPANESE";
      else if (targetLocale.isChineseTraditional())
         languageGroup = "TRADITIONALCHINESE";
      else if (targetLocale.isChinese() || targetLocale.isChineseSimplified())
         languageGroup = "SIMPLIFIEDCHINESE";
      else if (targetLocale.isKorean())
         languageGroup = "KOREAN";
      else if (targetLocale.isArabic())
         languageGroup = "ARABIC";
      else if (targetLocale.isHebrew())
         languageGroup = "HEBREW";
      else if (targetLocale.isGreek())
         languageGroup = "GREEK";
      else if (targetLocale.isRussian()
            || targetLocale.getLanguage().equals("be")		// Byelorussian
            || targetLocale.getLanguage().equals("uk")		// Ukrainian
            || targetLocale.getLanguage().equals("kk")		// Kazakh
            || targetLocale.getLanguage().equals("tk")		// Turkmen
            || targetLocale.getLanguage().equals("bg")		// Bulgarian
            || targetLocale.getLanguage().equals("ky")		// Kyrgyz
      )
         languageGroup = "RUSSIAN";
      else if (targetLocale.isHindi()
         || targetLocale.getLanguage().equals("ne")
         || targetLocale.getLanguage().equals("mr") )
         languageGroup = "HINDI";
      else  if (targetLocale.getLanguage().equals("pa"))
         languageGroup = "PUNJABI";
      else  if (targetLocale.getLanguage().equals("gu"))
         languageGroup = "GUJARATI";
      else  if (targetLocale.getLanguage().equals("or"))
         languageGroup = "ODIA";
      else  if (targetLocale.getLanguage().equals("bn"))
         languageGroup = "BENGALI";
      else  if (targetLocale.getLanguage().equals("ta"))
         languageGroup = "TAMIL";
      else  if (targetLocale.getLanguage().equals("te"))
         languageGroup = "TELUGU";
      else  if (targetLocale.getLanguage().equals("kn"))
         languageGroup = "KANNADA";
      else  if (targetLocale.getLanguage().equals("ml"))
         languageGroup = "MALAYALAM";
      else  if (targetLocale.getLanguage().equals("si"))
         languageGroup = "SINHALA";
      else  if (targetLocale.getLanguage().equals("my"))
         languageGroup = "BURMESE";
      else  if (targetLocale.getLanguage().equals("km"))
         languageGroup = "KHMER";
      else  if (targetLocale.isThai())
         languageGroup = "THAI";
      else  if (targetLocale.getLanguage().equals("lo"))
         languageGroup = "LAO";
      else  if (targetLocale.getLanguage().equals("ka"))
         languageGroup = "GEORGIAN";
      else  if (targetLocale.getLanguage().equals("hy"))
         languageGroup = "ARMENIAN";
      else  if (targetLocale.getLanguage().equals("bo"))
         languageGroup = "TIBETAN";
      else  if (targetLocale.getLanguage().equals("mn"))
         languageGroup = "MONGOLIAN";
      else  if (targetLocale.getLanguage().equals("am"))
         languageGroup = "AMHARIC";
      else  if (targetLocale.getLanguage().equals("po")
         || targetLocale.getLanguage().equals("cs")
         || targetLocale.getLanguage().equals("sk")
         || targetLocale.getLanguage().equals("sl")
         || targetLocale.getLanguage().equals("hu")
         || targetLocale.getLanguage().equals("ro")
      )
         languageGroup = "EASTEUROPEAN";
      else  if (targetLocale.isVietnamese())
         languageGroup = "VIETNAMESE";
      else  if (targetLocale.isFarsi()
         || targetLocale.isUrdu()
         || targetLocale.isPashto()
      )
         languageGroup = "PERSIAN";
      else  if (targetLocale.isWesternLocale())
         languageGroup = "WESTERN";

      InputStream in = null;
      try {
         SAXReader saxReader = new SAXReader();
         // A configured font map file takes precedence over the bundled fontmapping.xml
         if (StringUtils.isNotBlank(fontMapFilename)) {
            in = new FileInputStream(fontMapFilename);
         } else {
            in = this.getClass().getResourceAsStream("/properties/idml/fontmapping.xml");
         }
         // The first FontFamily whose locale equals the group and that has a Name is taken.
         Document fontmapDoc = saxReader.read(in);
         List<Element> familyList = (List<Element>) (List<?>) fontmapDoc.selectNodes("//FontFamily");
         int max = familyList.size();
         for (int i = 0; i < max; i++) {
            Element element = familyList.get(i);
            String fontGroup = element.attributeValue("locale");
            if (languageGroup.equals(fontGroup)) {
               Attribute nameAttr = element.attribute("Name");
               if (nameAttr != null) {
                  targetLocaleDefaultFontFamilyName = nameAttr.getText();
                  // Detach the target font element, drop its locale attribute and hold a reference
                  element.detach();
                  element.addAttribute("locale", null);
                  targetLocaleDefaultFontFamilyElement = element;
                  break;
               }
            }
         }

         // Symbol fonts and unmappable styles are read from the same file.
         populateSymbolFonts(fontmapDoc);
         populateUnmappableStyles(fontmapDoc);
      } catch (DocumentException ex) {
         // Parse errors and any other failure stop the merge as runtime exceptions; the stream is
         // closed in every case.
         throw new RuntimeException(ex);
      } catch (Throwable ex) {
         throw new RuntimeException(ex);
      } finally {
         IOUtils.closeQuietly(in);
      }
   }

   // Add the target FontFamily element from the font map to the fonts document
   @SuppressWarnings("unchecked")
   private void updateFontsTargetFontFamily(Document fontsDocument) {
      // The target family is added only once: if a FontFamily with that Name already exists, the
      // document is left unchanged.
      Element root = fontsDocument.getRootElement();

      Element lastFontFamily = null;
      List<Element> fontList = (List<Element>) (List<?>) root.selectNodes("//FontFamily");
      int max = fontList.size();

      // look for the target font family among the existing families, remembering the last one
      for (int i = 0; i < max; i++) {
         Element element = fontList.get(i);
         lastFontFamily = element;
         String fontName = element.attributeValue("Name");
         if (StringUtils.isNotBlank(fontName)
               && fontName.equals(targetLocaleDefaultFontFamilyName)) {
            // If the targetLocaleDefaultFontFamilyName already exists, then do nothing
            return;
         }
      }

      // It goes right after the last FontFamily, with a newline and tab in front of it, or at the
      // end of the root when there is none.
      if (targetLocaleDefaultFontFamilyElement != null) {
         if (debug || debugFontMapping)
            System.err.println("Adding new target font '" + targetLocaleDefaultFontFamilyElement.attributeValue("Name") + "'.");
         // append the default fontFamily to the existing list of families
         if (lastFontFamily == null) {
            root.add(targetLocaleDefaultFontFamilyElement);
         } else {
            int index = root.indexOf(lastFontFamily);
            root.content().add(index + 1, targetLocaleDefaultFontFamilyElement);
            root.content().add(index + 1, DocumentHelper.createText("\n\t"));
         }
      } else {
         if (debug || debugFontMapping)
            System.err.println("Not adding target font family because it already exists.");
      }
   }

   /**
    * Returns the WritingScript of the named font from fontsDocument, which must be loaded first.
    * FontFamily elements are searched by Name or Self, taking the first child with a
    * WritingScript, then Font elements the same way. An unknown font gives 0, the value
    * isProcessFontmapping uses for Western locales.
    */
   private int getFontWritingScript(String appliedFont) {
      int writingScript = 0;
      Attribute attr = null;
      String name = null;
      try {
         List<Element> fontList = (List<Element>) (List<?>) fontsDocument.selectNodes("//FontFamily");
         Iterator<Element> eIter = fontList.iterator();
         while(eIter.hasNext()) {
            Element element = eIter.next();
            attr = element.attribute("Name");
            if(attr != null) {
               name = attr.getText();
               if (name.equals(appliedFont)) {
                  for (Iterator<Element> fontIter = element.elements().iterator(); fontIter.hasNext();) {
                     Element fontElement = fontIter.next();
                     attr = fontElement.attribute("WritingScript");
                     if(attr != null) {
                        writingScript = Integer.parseInt(attr.getText());
                        return writingScript;
                     }
                  }
                  continue;
               } else {
                  // the applied font may also refer to the family by its Self id
                  attr = element.attribute("Self");
                  if(attr != null) {
                     name = attr.getText();
                     if (name.equals(appliedFont)) {
                        for (Iterator<Element> fontIter = element.elements().iterator(); fontIter.hasNext();) {
                           Element fontElement = fontIter.next();
                           attr = fontElement.attribute("WritingScript");
                           if(attr != null) {
                              writingScript = Integer.parseInt(attr.getText());
                              return writingScript;
                           }
                        }
                        continue;
                     }
                  }
               }
            }
         }

         // fall back to the single Font elements
         fontList = (List<Element>) (List<?>) fontsDocument.selectNodes("//Font");
            for (eIter = fontList.iterator(); eIter.hasNext();) {
               Element element = eIter.next();
               attr = element.attribute("Name");
               if (attr != null) {
                  name = attr.getText();
                  if (name.equals(appliedFont)) {
                     attr = element.attribute("WritingScript");
                     if (attr != null) {
                        writingScript = Integer.parseInt(attr.getText());
                        return writingScript;
                     }
                  } else {
                     attr = element.attribute("Self");
                     if (attr != null) {
                        name = attr.getText();
                        if (name.equals(appliedFont)) {
                           attr = element.attribute("WritingScript");
                           if (attr != null) {
                              writingScript = Integer.parseInt(attr.getText());
                              return writingScript;
                           }
                        }
                     }
                  }
               }
            }
      } catch (Exception ex) {
         // A WritingScript that is not an integer ends the merge with a runtime exception.
         throw new RuntimeException(ex);
      }

      return writingScript;
   }

   /**
    * Replaces AppliedFont values in a story, judging each by the style of its nearest character or
    * paragraph range.
    */
   private void replaceStoryAppliedFont(Document storyDoc) {
      if (!isProcessFontmapping)
         return;

      List<Element>appliedFontList = (List<Element>) (List<?>) storyDoc.selectNodes("//" + "AppliedFont");
      int max = appliedFontList.size();
      for (int i = 0; i < max; i++) {
         Element element = appliedFontList.get(i);
         String appliedFont = element.getTextTrim();

         String style = getStoryStyleName(element);
         if (isFontReplaceable(appliedFont, style) && StringUtils.isNotBlank(targetLocaleDefaultFontFamilyName)) {
            element.setText(targetLocaleDefaultFontFamilyName);
         }
      }
   }

   //Update paragraph styles from LTR to RTL and vice-versa
   //based on the target locale
   private void setStylesRtl(Document storyDoc, final Locale sourceLocale,
      final Locale targetLocale) {
      if (targetLocale == null) {
         return;
      }

      Element root = storyDoc.getRootElement();

      // Only a change of direction, with one locale right-to-left and the other not, touches the
      // styles; then direction and left or right justification are swapped both ways, and Composer
      // is set only for a right-to-left target. Example: LeftJustified becomes RightJustified,
      // while CenterAlign stays.
      if ((targetLocale.isRTL() && !sourceLocale.isRTL())
         || (sourceLocale.isRTL() && !targetLocale.isRTL())) {
         List<Element> styles = (List<Element>) (List<?>) root.selectNodes("//ParagraphStyle");

         final int max = styles.size();
         for (int i = 0; i < max; i++) {
            Element style = styles.get(i);
            if ("LeftToRightDirection".equals(style
                                      .attributeValue("ParagraphDirection"))) {
               style.addAttribute("ParagraphDirection",
                              "RightToLeftDirection");
            } else if ("RightToLeftDirection".equals(style
                                           .attributeValue("ParagraphDirection"))) {
               style.addAttribute("ParagraphDirection",
                              "LeftToRightDirection");
            }
            if ("LeftAlign".equals(style.attributeValue("Justification"))) {
               style.addAttribute("Justification", "RightAlign");
            } else if ("LeftJustified".equals(style.attributeValue("Justification"))) {
               style.addAttribute("Justification", "RightJustified");
            } else if ("RightAlign".equals(style.attributeValue("Justification"))) {
               style.addAttribute("Justification", "LeftAlign");
            } else if ("RightJustified".equals(style.attributeValue("Justification"))) {
               style.addAttribute("Justification", "LeftJustified");
            }
            if (targetLocale.isRTL()) {
               style.addAttribute("Composer", "HL Composer Optyca");
            }
         }
      }
   }

   //Update the story direction based on the target locale
   private void setStoryRtl(Document storyDoc, final Locale sourceLocale,
      final Locale targetLocale) {
      if (targetLocale == null) {
         return;
      }
      // Unlike the style and paragraph changes, this always sets StoryDirection from the target
      // alone, creating StoryPreference as first child of Story when it is missing.
      Element root = storyDoc.getRootElement();
      if (targetLocale.isRTL()) {
         if (debugFontMapping) {
            System.err.println("Marking story as RightToLeftDirection.");
         }
         Element story = root.element("Story");
         Element prefs = story.element("StoryPreference");
         if (prefs == null) {
            prefs = DocumentHelper.createElement("StoryPreference");
            story.content().add(0, prefs);
         }
         prefs.addAttribute("StoryDirection", "RightToLeftDirection");
      } else {
         Element story = root.element("Story");
         Element prefs = story.element("StoryPreference");
         if (prefs == null) {
            prefs = DocumentHelper.createElement("StoryPreference");
            story.content().add(0, prefs);
         }
         prefs.addAttribute("StoryDirection", "LeftToRightDirection");
      }
   }

   //Update the paragraph style ranges
   //from LTR to RTL and vice-versa based on the target locale
   private void setParagraphRtl(Document storyDoc, final Locale sourceLocale,
      final Locale targetLocale) {
      if (targetLocale == null) {
         return;
      }

      Element root = storyDoc.getRootElement();

      // Same rule as setStylesRtl, applied to every ParagraphStyleRange of the document.
      if ((targetLocale.isRTL() && !sourceLocale.isRTL())
         || (sourceLocale.isRTL() && !targetLocale.isRTL())) {
         List<Element> paras = (List<Element>) (List<?>) root
                             .selectNodes("//ParagraphStyleRange");

         final int max = paras.size();
         for (int i = 0; i < max; i++) {
            Element para = paras.get(i);
            if ("LeftToRightDirection"
                .equals(para.attributeValue("ParagraphDirection"))) {
               para.addAttribute("ParagraphDirection",
                             "RightToLeftDirection");
            } else if ("RightToLeftDirection"
                     .equals(para.attributeValue("ParagraphDirection"))) {
               para.addAttribute("ParagraphDirection",
                             "LeftToRightDirection");
            }
            if ("LeftAlign".equals(para.attributeValue("Justification"))) {
               para.addAttribute("Justification", "RightAlign");
            } else if ("LeftJustified"
                     .equals(para.attributeValue("Justification"))) {
               para.addAttribute("Justification", "RightJustified");
            } else if ("RightAlign"
                     .equals(para.attributeValue("Justification"))) {
               para.addAttribute("Justification", "LeftAlign");
            } else if ("RightJustified"
                     .equals(para.attributeValue("Justification"))) {
               para.addAttribute("Justification", "LeftJustified");
            }
            if (targetLocale.isRTL()) {
               para.addAttribute("Composer", "HL Composer Optyca");
            }
         }
      }
   }

   /**
    * Passes every NumberingExpression attribute of the styles document whose text stays
    * extractable without caret codes to processCustomBullet, in document order for both runs.
    */
   private void extractCustomBullets(Document styleDoc) {
      Element root = styleDoc.getRootElement();
      List<Attribute> bullets = (List<Attribute>) (List<?>) root
                                          .selectNodes("//@NumberingExpression");
      for (Attribute bullet : bullets) {
         String text = bullet.getStringValue();
         if (isCustomBulletTextExtractable(text)) {
            processCustomBullet(bullet, text);
         }
      }
   }

   //Recurse up the element tree to find the style
   private String getStoryStyleName(Element element) {
      // Stops at the nearest CharacterStyleRange or ParagraphStyleRange, returning its applied
      // style or null if it has none; reaching the top without one also gives null.
      String style = null;
      Attribute attr = null;
      String elementName = null;
      if (element != null) {
         elementName = element.getQName().getName();
         if (elementName != null) {
            if (elementName.equals("CharacterStyleRange")) {
               attr = element.attribute("AppliedCharacterStyle");
               if (attr != null) {
                  style = attr.getText();
               }
            } else if (elementName.equals("ParagraphStyleRange")) {
               attr = element.attribute("AppliedParagraphStyle");
               if (attr != null) {
                  style = attr.getText();
               }
            } else {
               style = getStoryStyleName(element.getParent());
            }
         }
      }
      return style;
   }

   /**
    * Returns the element itself or its nearest ParagraphStyle or CharacterStyle ancestor, or null
    * when there is none.
    */
   private Element getStyleElement(Element element) {
      if (element != null) {
         String elementName = element.getQName().getName();
         if (!elementName.equals("ParagraphStyle")
            && !elementName.equals("CharacterStyle")) {
            element = getStyleElement(element.getParent());
         }
      }
      return element;
   }

   /**
    * Reads AppliedFont from the attribute, or from a Properties/AppliedFont child when the
    * attribute is blank; the result may be null.
    */
   private String getAppliedFont(Element elem) {
      String result = elem.attributeValue("AppliedFont");

      if (StringUtils.isBlank(result)) {
         Element child = elem.element("Properties");
         if (child != null) {
            Element child2 = child.element("AppliedFont");
            if (child2 != null) {
               result = child2.getText();
            }
         }
      }

      return result;
   }

   /**
    * A font is kept when the font map lists it as a symbol font, its style is unmappable, or its
    * writing script already equals the target's; otherwise it is replaced.
    */
   private boolean isFontReplaceable(String font, String style) {
      if (symbolFonts.contains(font)) {
         return false;
      }
      if (unmappableStyles.contains(style)) {
         return false;
      }
      int sourceWritingScript = getFontWritingScript(font);
      if (targetLocaleWritingScript != -1
         && sourceWritingScript == targetLocaleWritingScript) {
         return false;
      }
      return true;
   }

   //Read the symbol fonts from the font mapping file
   private void populateSymbolFonts(Document fontmapDoc) {
      // Rebuilt from the trimmed text of every symbol-font element each time a font map is loaded.
      symbolFonts = new ArrayList<String>();
      List<Element> fontList = (List<Element>) (List<?>) fontmapDoc.selectNodes("//symbol-font");
      for (Element element : fontList) {
         symbolFonts.add(element.getTextTrim());
      }
   }

   //Read the Unmappable Styles in font mapping file
   private void populateUnmappableStyles(Document fontmapDoc) {
      unmappableStyles = new ArrayList<String>();
      List<Element> unmappableStyleList = (List<Element>) (List<?>) fontmapDoc
                                         .selectNodes("//unmappable-style");
      for (Element element : unmappableStyleList) {
         unmappableStyles.add(element.getTextTrim());
      }
   }

   //Add the <Content> tags back into the segment to recreate the xml
   private String composeContentText(List<TextHolder> holders) {
      // Example: holders ["Hi", closing CSR placeable] give <Content>Hi</Content> followed by the
      // end tag on its own line; inText tracks whether a Content element is open.
      final StringBuffer result = new StringBuffer();
      final MutableBoolean inText = new MutableBoolean(false);

      TextHolder prevHolder = null;
      final int max = holders.size();
      for (int i = 0; i < max; i++) {
         TextHolder currTextHolder = holders.get(i);
         composeContentText(result, holders.get(i), prevHolder, inText);
         prevHolder = currTextHolder;
      }

      if (inText.isTrue()) {
         result.append("</Content>\n");
         inText.setValue(false);
      }
      return result.toString();
   }

   /**
    * Line break placeables close any open Content and write <Br/>; line feed, page break, tab and
    * processing instruction placeables are written as characters inside Content; XMLAttributes
    * placeables lose their wrapper; every other placeable is written as it is on its own line;
    * plain text is entity-encoded inside Content.
    */
   private void composeContentText(StringBuffer result, TextHolder holder,
      TextHolder prevHolder, MutableBoolean inText) {
      if (holder instanceof TypedPlaceable) {
         TypedPlaceable tag = (TypedPlaceable) holder;
         if (holder instanceof BreakPlaceable) {
            PlaceableTypeHolder type = ((BreakPlaceable) holder).getType();
            if (type.getType().equals("lb")) {
               if (inText.isTrue()) {
                  result.append("</Content>\n");
                  inText.setValue(false);
               }
               result.append("<Br/>\n");
            } else if (type.getType().equals("x-linefeed")) {
               if (inText.isFalse()) {
                  result.append("<Content>");
                  inText.setValue(true);
               }
               result.append("\u2028");
            } else if (type.getType().equals("pb")) {
               if (inText.isFalse()) {
                  result.append("<Content>");
                  inText.setValue(true);
               }
               result.append("\u2029");
            } else if (type.getType().equals("x-tab")) {
               if (inText.isFalse()) {
                  result.append("<Content>");
                  inText.setValue(true);
               }
               result.append("\t");
            }
         } else if (tag.getType().getType().equals("x-pi")) {
            if (inText.isFalse()) {
               result.append("<Content>");
               inText.setValue(true);
            }
            result.append(tag.getText());
         } else if (tag.getType().getType().equals("XMLAttributes")
                  || tag.getType().getType().equals("x-XMLAttributes")) {
            if (inText.isTrue()) {
               result.append("</Content>\n");
               inText.setValue(false);
            }
            String temp = tag.getText();
            temp = StringUtils.remove(temp, "<XMLAttributes>");
            temp = StringUtils.remove(temp, "</XMLAttributes>");
            result.append(temp);
            result.append("\n");
         } else {
            if (inText.isTrue()) {
               result.append("</Content>\n");
               inText.setValue(false);
            }
            result.append(tag.getText());
            result.append("\n");
         }
      } else {
         if (inText.isFalse()) {
            result.append("<Content>");
            inText.setValue(true);
         }
         String text = holder.getText();
         text = XmlUtils.encodeXmlEntities(text);
         result.append(text);
      }
   }

   /**
    * Writes flattened tags back as XML, opening and closing Content around text entries.
    */
   private String composeIDMLTagText(List<IDMLTag> tags) {
      final StringBuffer result = new StringBuffer();
      final MutableBoolean inText = new MutableBoolean(false);

      final int max = tags.size();
      for (int i = 0; i < max; i++) {
         composeIDMLTagText(result, tags.get(i), inText);
      }

      if (inText.isTrue()) {
         result.append("</Content>\n");
         inText.setValue(false);
      }
      return result.toString();
   }

   // Tag types: 0 = text, 1 = start tag, 2 = end tag, 3 = element
   private void composeIDMLTagText(StringBuffer result, IDMLTag holder,
      MutableBoolean inText) {
      // Inline objects are written as object elements with their number, and the XMLAttributes
      // wrapper made by simplifyXMLAttributes is dropped in favour of its inner XMLAttribute
      // elements.
      if (holder.getTagType() == 3) {
         if (inText.isTrue()) {
            result.append("</Content>\n");
            inText.setValue(false);
         }

         if (holder.getBlockId() > 0) {
            result.append("<object id=\"").append(holder.getBlockId())
                 .append("\"/>");
         } else if (holder.getTag().getName().equals("XMLAttributes")) {
            result.append(XmlUtils.getInnerXml(holder.getTag()));
         } else {
            result.append(holder.getTag().asXML());
         }

      } else if (holder.getTagType() == 1) {
         if (inText.isTrue()) {
            result.append("</Content>\n");
            inText.setValue(false);
         }

         result.append(createAttributeTag(holder.getTag()));
      } else if (holder.getTagType() == 2) {
         if (inText.isTrue()) {
            result.append("</Content>\n");
            inText.setValue(false);
         }

         result.append("</").append(holder.getTag().getName()).append(">");
      } else if (holder.getTagType() == 0) {
         if (inText.isFalse()) {
            result.append("<Content>");
            inText.setValue(true);
         }

         List<Node> nodes = holder.getTextNodes();
         final int maxj = nodes.size();
         for (int j = 0; j < maxj; j++) {
            Node node = nodes.get(j);
            if (node.getNodeType() == Node.TEXT_NODE) {
               result.append(XmlUtils.encodeXmlEntities(node.getText()));
            } else if (node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
               result.append(node.asXML());
            }
         }
      }
   }

   //Merge each run of consecutive XMLAttribute tags into a single XMLAttributes tag.
   void simplifyXMLAttributes(List<IDMLTag> translatableList) {
      // Clones are used, so the story DOM is not changed, and the new entry keeps the first one's
      // block id. Example: three XMLAttribute entries in a row become one XMLAttributes entry and
      // the list gets two entries shorter.
      for (int i = 0; i < translatableList.size(); i++) {
         IDMLTag tag = translatableList.get(i);
         if (tag.getTagType() == 3
            && tag.getTag().getName().equals("XMLAttribute")) {
            Element newTag = DocumentHelper
                                    .createElement("XMLAttributes");
            newTag.add((Element) tag.getTag().clone());
            while (i + 1 < translatableList.size()) {
               IDMLTag nextTag = translatableList.get(i + 1);
               if (nextTag.getTagType() == 3
                  && nextTag.getTag().getName().equals("XMLAttribute")) {
                  translatableList.remove(i + 1);
                  newTag.add((Element) nextTag.getTag().clone());
               } else {
                  break;
               }
            }
            translatableList.set(i, new IDMLTag(newTag, tag.getBlockId()));
         }
      }
   }

   //The list alternates between leading tags, translatable segment and trailing tags.
   //For each translatable segment, move leading and trailing tags without
   //translatable text into the neighbouring lists.
   void simplifyTranslatableSegment(List<List<IDMLTag>> list) {
      // Each odd index is a translatable piece whose neighbours are the skeleton pieces receiving
      // the moved tags; the list must have odd length, as the breaking steps produce. With three
      // pieces only index 1 is handled.
      final int max = list.size();
      for (int i = 1; i < max; i += 2) {
         List<IDMLTag> before = list.get(i - 1);
         List<IDMLTag> translatableList = list.get(i);
         List<IDMLTag> after = list.get(i + 1);
         translatableList = simplifyTranslatableSegment(before,
                                             translatableList,
                                             after);
         list.set(i, translatableList);
      }
   }

   // This routine removes leading and trailing tags of translatableList in order to isolate the
   // core tags that should be translated. The removed tags are returned in before and after.
   // It repeats until no more tags can be removed.
   List<IDMLTag> simplifyTranslatableSegment(List<IDMLTag> before,
      List<IDMLTag> translatableList, List<IDMLTag> after) {
      // The two passes repeat while the list keeps getting shorter. The result is a subList view
      // of the list passed in.
      int lastLen;
      do {
         lastLen = translatableList.size();
         translatableList = simplifyTranslatableSegment1(before,
                                             translatableList,
                                             after);
         translatableList = simplifyTranslatableSegment2(before,
                                             translatableList,
                                             after);
      } while (translatableList.size() < lastLen);
      return translatableList;
   }

   // This routine removes leading and trailing tags of translatableList in order to isolate the
   // core tags that should be translated. The removed tags are returned in before and after.
   List<IDMLTag> simplifyTranslatableSegment1(List<IDMLTag> before,
      List<IDMLTag> translatableList, List<IDMLTag> after) {
      // Example, no symbol font involved: [start CSR r1, Properties, blank text, end CSR r1, start
      // CSR r2, text Hi, end CSR r2] moves the first four entries to before and returns [start r2,
      // Hi, end r2]; simplifyTranslatableSegment2 then moves that outer pair too, leaving [Hi].
      int startIndex = 0;
      int endIndex = translatableList.size();

      // Identify tags in translatableList to be removed.
      // The removed tags are added to before and/or after.
      // There are different structures of removable tags depending on the
      // distance from the start (and end) of translatableList. We need to
      // check for these different structures in order to partition the
      // structures within before and after.
      final int max = translatableList.size();
      for (int i = 0; i < max; i++) {
         IDMLTag tag = translatableList.get(i);
         if (tag.isText()
            && StringUtils.isBlank(tag.getDisplayText())) {
            before.add(tag);
            startIndex = i + 1;
         } else if (tag.getTagType() == 3
                  && tag.getBlockId() > 0) {
            before.add(tag);
            startIndex = i + 1;
         } else if (tag.getTagType() == 3
                  && (tag.getTag().getName().equals("Br")
                     || tag.getTag().getName().equals("XMLAttributes")
                     || tag.getTag().getName().equals("XMLAttribute"))) {
            before.add(tag);
            startIndex = i + 1;
         } else if (tag.getTagType() == 2) {
            before.add(tag);
            startIndex = i + 1;
         } else if (tag.getTagType() == 1
                  && (tag.getTag().getName()
                       .equals("CharacterStyleRange")
                     || tag.getTag().getName()
                         .equals("XMLElement"))
                  && !hasBuddy(tag, translatableList)) {
            before.add(tag);
            startIndex = i + 1;

            // After this start tag, check for a Properties tag
            if (i < max - 2) {
               IDMLTag tag2 = translatableList.get(i + 1);
               // Add the Properties tag
               if (tag2.getTagType() == 3
                  && tag2.getTag().getName().equals("Properties")) {
                  before.add(tag2);
                  i++;
                  startIndex = i + 1;
               }
            }
         } else if (i < max - 2) {
            // Patterns of three or four entries forming a whole CharacterStyleRange that holds
            // only a Br, blank text, or one text entry in a symbol font are moved out as a block.
            IDMLTag tag1 = tag;
            IDMLTag tag2 = translatableList.get(i + 1);
            IDMLTag tag3 = translatableList.get(i + 2);
            // This removes a cstyle holding only a break or blank text
            if ((tag1.getTagType() == 1
                && tag1.getTag().getName()
                     .equals("CharacterStyleRange"))
               && (tag2.getTagType() == 3
                  && tag2.getTag().getName().equals("Br")
                  || tag2.getTagType() == 0
                     && StringUtils.isBlank(tag2.getDisplayText()))
               && tag3.getTagType() == 2
               && tag3.getTag().getName()
                     .equals("CharacterStyleRange")
               && (tag1.getRid() == tag3.getRid())) {
               before.add(tag1);
               before.add(tag2);
               before.add(tag3);
               i += 2;
               startIndex = i + 1;
            }
            // tag1: <CharacterStyleRange AppliedCharacterStyle="$ID/NormalParagraphStyle" AppliedFont="Wingdings:Regular" FontStyle="Regular" PointSize="10.000000Pt">
            // tag2: >>
            // tag3: </CharacterStyleRange>
            else if ((tag1.getTagType() == 1
                    && tag1.getTag().getName()
                         .equals("CharacterStyleRange"))
                   && isSymbolFont(getAppliedFont(tag1.getTag()))
                   && tag2.getTagType() == 0
                   && tag3.getTagType() == 2
                   && tag3.getTag().getName()
                        .equals("CharacterStyleRange")
                   && (tag1.getRid() == tag3.getRid())) {
               before.add(tag1);
               before.add(tag2);
               before.add(tag3);
               i += 2;
               startIndex = i + 1;
            } else if (i < max - 3) {
               IDMLTag tag4 = translatableList.get(i + 3);
               if ((tag1.getTagType() == 1
                   && tag1.getTag().getName()
                        .equals("CharacterStyleRange"))
                  && tag2.getTagType() == 3
                  && tag2.getTag().getName().equals("Properties")
                  && isSymbolFont(getAppliedFont(tag1.getTag()))
                  && tag3.getTagType() == 0
                  && tag4.getTagType() == 2
                  && tag4.getTag().getName()
                        .equals("CharacterStyleRange")
                  && (tag1.getRid() == tag4.getRid())) {
                  before.add(tag1);
                  before.add(tag2);
                  before.add(tag3);
                  before.add(tag4);
                  i += 3;
                  startIndex = i + 1;
               } else if ((tag1.getTagType() == 1
                        && tag1.getTag().getName()
                              .equals("CharacterStyleRange"))
                        && (tag2.getTagType() == 3
                           && tag2.getTag().getName()
                                .equals("Properties"))
                        && (tag3.getTagType() == 0
                           && StringUtils.isBlank(tag3
                                               .getDisplayText()))
                        && (tag4.getTagType() == 2
                           && tag4.getTag().getName()
                                .equals("CharacterStyleRange"))
                        && (tag1.getRid() == tag4.getRid())) {
                  before.add(tag1);
                  before.add(tag2);
                  before.add(tag3);
                  before.add(tag4);
                  i += 3;
                  startIndex = i + 1;
               } else {
                  break;
               }
            } else {
               break;
            }
         } else {
            break;
         }
      }

      // Identify tags to be removed from the ending structures of translatableList.
      // startIndex refers to the index following the last removed leading tag.
      // Loop from back to index == startIndex.
      // Stop this loop when tags are found that do not fit into identified structures.
      for (int i = translatableList.size() - 1; i >= startIndex; i--) {
         // At the end, any start tag or Properties is moved out, but an end tag only when its
         // start tag is not in the list.
         IDMLTag tag = translatableList.get(i);
         if (tag.isText()
            && StringUtils.isBlank(tag.getDisplayText())) {
            after.add(0, tag);
            endIndex = i;
         } else if (tag.getTagType() == 3
                  && tag.getBlockId() > 0) {
            after.add(0, tag);
            endIndex = i;
         } else if (tag.getTagType() == 3
                  && (tag.getTag().getName().equals("Br")
                     || tag.getTag().getName().equals("XMLAttributes")
                     || tag.getTag().getName().equals("XMLAttribute"))) {
            after.add(0, tag);
            endIndex = i;
         } else if (tag.getTagType() == 1
                  || (tag.getTagType() == 3
                     && tag.getTag().getName().equals("Properties"))) {
            after.add(0, tag);
            endIndex = i;
         } else if (tag.getTagType() == 2
                  && !hasBuddy(tag, translatableList)) {
            after.add(0, tag);
            endIndex = i;
         } else if (i < startIndex + 2) {
            break;
         } else {
            IDMLTag tag1 = tag;
            IDMLTag tag2 = translatableList.get(i - 1);
            IDMLTag tag3 = translatableList.get(i - 2);
            if (tag1.getTagType() == 2
               && tag1.getTag().getName()
                     .equals("CharacterStyleRange")
               && (tag2.getTagType() == 3
                  && tag2.getTag().getName().equals("Br")
                  || tag2.getTagType() == 0
                     && StringUtils.isBlank(tag2.getDisplayText()))
               && tag3.getTagType() == 1
               && tag3.getTag().getName()
                     .equals("CharacterStyleRange")
               && (tag1.getRid() == tag3.getRid())) {
               after.add(0, tag1);
               after.add(0, tag2);
               after.add(0, tag3);
               i -= 2;
               endIndex = i;
            } else if (i < startIndex + 3) {
               break;
            } else {
               IDMLTag tag4 = translatableList.get(i - 3);
               if (tag1.getTagType() == 2
                  && tag1.getTag().getName()
                        .equals("CharacterStyleRange")
                  && tag2.getTagType() == 0
                  && StringUtils.isBlank(tag2.getDisplayText())
                  && tag3.getTagType() == 3
                  && tag3.getTag().getName().equals("Properties")
                  && tag4.getTagType() == 1
                  && tag4.getTag().getName()
                        .equals("CharacterStyleRange")
                  && (tag1.getRid() == tag4.getRid())) {
                  after.add(0, tag1);
                  after.add(0, tag2);
                  after.add(0, tag3);
                  after.add(0, tag4);
                  i -= 3;
                  endIndex = i;
               } else {
                  break;
               }
            }
         }
      }
      return translatableList.subList(startIndex, endIndex);
   }

   /**
    * Moves one outer pair out: a start and an end CharacterStyleRange or XMLElement with the same
    * rid at both ends, plus a Properties entry right after the start tag. Lists shorter than two
    * are returned unchanged.
    */
   List<IDMLTag> simplifyTranslatableSegment2(List<IDMLTag> before, List<IDMLTag> translatableList,
      List<IDMLTag> after) {

      int len = translatableList.size();
      if (len < 2) {
         return translatableList;
      }

      IDMLTag leading = translatableList.get(0);
      IDMLTag trailing = translatableList.get(len - 1);

      if (leading.getTagType() == 1 &&
         trailing.getTagType() == 2 &&
         (
            leading.getTag().getName().equals("CharacterStyleRange") &&
            trailing.getTag().getName().equals("CharacterStyleRange") ||
            leading.getTag().getName().equals("XMLElement") &&
            trailing.getTag().getName().equals("XMLElement")
         ) &&
         leading.getRid() == trailing.getRid()) {

         int start = 1;

         before.add(leading);

         if (len >= 3) {
            IDMLTag leadingPlusOne = translatableList.get(1);

            if (   leadingPlusOne.getTagType() == 3
               && leadingPlusOne.getTag().getName().equals("Properties")) {
               // Found Properties
               start = 2;
               before.add(leadingPlusOne);
            }
         }

         after.add(0, trailing);

         return translatableList.subList(start, len - 1);
      }
      return translatableList;
   }

   /**
    * Looser partner test than the other hasBuddy: only the opposite tag type and the rid must
    * match, which suffices because each rid belongs to one pair within a paragraph.
    */
   private boolean hasBuddy(IDMLTag tag, List<IDMLTag> list) {
      int type = (tag.getTagType() == 1 ? 2 : 1);
      int rid = tag.getRid();

      int max = list.size();
      for (int i = 0; i < max; i++) {
         IDMLTag buddy = list.get(i);
         if (buddy.getTagType() == type && buddy.getRid() == rid) {
            // Found buddy
            return true;
         }
      }

      return false;
   }

   List<List<IDMLTag>> breakExternalTags(List<IDMLTag> translatableList) {
      // Breaks external tags into tranlsatables or skeleton and
      // returns a list of translatables and skeleton,
      // beginning and ending with skeleton.
      ArrayList<List<IDMLTag>> result = new ArrayList<List<IDMLTag>>();
      // Example with isExternalTagBr on: [text A, Br, text B] gives [[], [A], [Br], [B], []]. An
      // input without translatable entries gives a single skeleton piece.
      List<IDMLTag> before = new ArrayList<IDMLTag>();
      List<IDMLTag> between = new ArrayList<IDMLTag>();

      boolean inSkeleton = true;
      int max = translatableList.size();

      for (int i = 0; i < max; i++) {
         int count = isExternalTag(translatableList, i);

         if (inSkeleton) {
            if (count > 0) {
               int maxj = i + count;
               for (int j = i; j < maxj; j++) {
                  before.add(translatableList.get(j));
               }
               i += count - 1;
            } else {
               between.add(translatableList.get(i));
               inSkeleton = false;
            }
         } else {
            // In translatable
            if (count > 0) {
               result.add(before);
               result.add(between);

               before = new ArrayList<IDMLTag>();
               between = new ArrayList<IDMLTag>();
               int maxj = i + count;
               for (int j = i; j < maxj; j++) {
                  before.add(translatableList.get(j));
               }

               i += count - 1;
               inSkeleton = true;
            } else {
               between.add(translatableList.get(i));
            }
         }
      }
      // Add the last skeleton and translatable segment.
      result.add(before);
      // The closing empty skeleton keeps the result at odd length, so every translatable piece is
      // followed by a skeleton.
      if (between.size() > 0) {
         result.add(between);
         result.add(new ArrayList<IDMLTag>());
      }

      return result;
   }

   private int isExternalTag(List<IDMLTag> translatableList, int start) {
      // returns the number of tags in an external tag group

      int found = 0;
      // A group is a run of Br elements and CharacterStyleRanges holding only Properties and Br;
      // found counts the Br elements and the return value is the number of entries in the group.
      // Example: [start CSR, Properties, Br, end CSR] gives found 1 and returns 4 when
      // isExternalTagBr is on, 0 when it is off.
      int index = start;
      while (index < translatableList.size()) {
         IDMLTag tag = translatableList.get(index);

         if (tag.getTagType() == 3
            && tag.getTag().getName().equals("Br")) {
            found++;
            index++;
            continue;
         }

         if (tag.getTagType() != 1 ||
            tag.getTag() == null ||
            !tag.getTag().getName().equals("CharacterStyleRange")) {

            break;
         }

         // Now we look for an empty CharacterStyleRange that contains
         // only Properties and Br tags, in any order.

         int index2 = index + 1;
         boolean endLoop = false;
         while (index2 < translatableList.size()) {
            IDMLTag tag2 = translatableList.get(index2);
            if (tag2.getTagType() == 3 &&
               tag2.getTag().getName().equals("Properties")) {
               // Properties tag --> OK
               index2++;
               continue;
            }

            if (tag2.getTagType() == 3 &&
               tag2.getTag().getName().equals("Br")) {
               // Br tag --> OK
               found++;
               index2++;
               continue;
            }

            if (tag2.getTagType() != 2 ||
               !tag.getTag().getName().equals("CharacterStyleRange")) {
               // Anything other then CSR is a no go
               endLoop = true;
               break;
            }

            index2++;
            break;
         }
         // A CharacterStyleRange with other content ends the group before its start tag, keeping
         // what was counted up to there.
         if (endLoop) {
            break;
         }

         index = index2;
      }

      if (isExternalTagBr && found >= 1) {
         return index - start;
      }
      if (found >= 2) {
         return index - start;
      }

      return 0;
   }

   /**
    * Splits translatable pieces at tab and line separator runs, as the break strategies ask; the
    * input list is emptied as it is read. Text before a run becomes a translatable piece and the
    * run a skeleton piece, while text that is not extractable joins the previous skeleton. A
    * non-extractable remainder joins the previous skeleton along with the next input piece, which
    * keeps the output alternating.
    */
   List<List<IDMLTag>> breakTabs(List<List<IDMLTag>> translatableList) {
      ArrayList<List<IDMLTag>> result = new ArrayList<List<IDMLTag>>();
      boolean inSkeleton = true;
      while (translatableList.size() > 0) {
         List<IDMLTag> list = translatableList.remove(0);
         if (inSkeleton) {
            result.add(list);
            inSkeleton = false;
         } else {
            ArrayList<IDMLTag> textBefore = new ArrayList<IDMLTag>();
            ArrayList<IDMLTag> tabs = new ArrayList<IDMLTag>();
            ArrayList<IDMLTag> textAfter = new ArrayList<IDMLTag>();
            boolean foundTabs = true;
            while (foundTabs) {
               breakTabs(list, textBefore, tabs, textAfter);
               if (tabs.size() == 0) {
                  foundTabs = false;
                  break;
               }
               // Example with the tab strategy break: [Name\tValue] gives [Name] and [\t] here,
               // then [Value] as the remainder.
               if (isExtractableTranslatable(textBefore)) {
                  result.add(textBefore);
                  result.add(tabs);
               } else {
                  // textBefore is not extractable
                  List<IDMLTag> prevSkel = result.get(result.size() - 1);
                  prevSkel.addAll(textBefore);
                  prevSkel.addAll(tabs);
               }
               list = textAfter;
               textBefore = new ArrayList<IDMLTag>();
               tabs = new ArrayList<IDMLTag>();
               textAfter = new ArrayList<IDMLTag>();
            }
            if (isExtractableTranslatable(list)) {
               result.add(list);
               inSkeleton = true;
            } else {
               List<IDMLTag> prevSkel = result.get(result.size() - 1);
               prevSkel.addAll(list);
               prevSkel.addAll(translatableList.remove(0));
               inSkeleton = false;
            }
         }
      }
      return result;
   }

   /**
    * Splits the list at the first text node holding a breaker: entries before it and the text
    * before the breaker go to textBefore, the run of consecutive breakers to tabs, and the rest to
    * textAfter. When no breaker is configured or found, tabs stays empty. Example: "a\t\tb" gives
    * a, \t\t and b.
    */
   private void breakTabs(List<IDMLTag> list, List<IDMLTag> textBefore, List<IDMLTag> tabs, List<IDMLTag> textAfter) {
      char[] breakers = new char[0];
      if ("break".equals(strategyTab)) {
         breakers = ArrayUtils.add(breakers, '\t');
      }
      if ("break".equals(strategy2028)) {
         breakers = ArrayUtils.add(breakers, '\u2028');
      }

      if (breakers.length == 0) {
         return;
      }

      // Split text at first occurrence of one of the breakers and add to tabs
      int max = list.size();
      for (int i = 0; i < max; i++) {
         IDMLTag tag = list.get(i);
         if (!tag.isText()) {
            textBefore.add(tag);
            continue;
         }
         if (StringUtils.indexOfAny(tag.getDisplayText(), breakers) == -1) {
            textBefore.add(tag);
            continue;
         }

         // Search Text nodes
         ArrayList<Node> nodesBefore = new ArrayList<Node>();
         ArrayList<Node> nodesTab = new ArrayList<Node>();
         ArrayList<Node> nodesAfter = new ArrayList<Node>();
         List<Node> nodes = tag.getTextNodes();
         int maxj = nodes.size();
         for (int j = 0; j < maxj; j++) {
            Node node = nodes.get(j);
            if (node.getNodeType() != Node.TEXT_NODE) {
               nodesBefore.add(node);
               continue;
            }
            String text = node.getText();
            int start = StringUtils.indexOfAny(text, breakers);
            if (start == -1) {
               nodesBefore.add(node);
               continue;
            }
            // Extend over consecutive breakers
            int end = start + 1;
            while (text.length() > end) {
               if (!ArrayUtils.contains(breakers, text.charAt(end))) {
                  break;
               }
               end++;
            }

            String before = text.substring(0, start);
            if (StringUtils.isNotEmpty(before)) {
               nodesBefore.add(DocumentHelper.createText(before));
            }
            if (nodesBefore.size() > 0) {
               textBefore.add(new IDMLTag(nodesBefore));
            }

            Text tabText = DocumentHelper.createText(text.substring(start, end));
            nodesTab.add(tabText);
            tabs.add(new IDMLTag(nodesTab));

            String after = text.substring(end);
            if (StringUtils.isNotEmpty(after)) {
               nodesAfter.add(DocumentHelper.createText(after));
            }
            int maxk = nodes.size();
            for (int k = j + 1; k < maxk; k++) {
               nodesAfter.add(nodes.get(k));
            }
            if (nodesAfter.size() > 0) {
               textAfter.add(new IDMLTag(nodesAfter));
            }

            int maxk1 = list.size();
            for (int k = i + 1; k < maxk1; k++) {
               textAfter.add(list.get(k));
            }
            return;
         }
      }
   }

   /**
    * Splits translatable pieces of an index story at hyperlinked page numbers, with the same
    * alternation and fallbacks as breakTabs; each link becomes a skeleton piece, so only the entry
    * text is translated.
    */
   List<List<IDMLTag>> breakHyperlinkedNumbers(List<List<IDMLTag>> translatableList) {
      ArrayList<List<IDMLTag>> result = new ArrayList<List<IDMLTag>>();
      boolean inSkeleton = true;
      while (translatableList.size() > 0) {
         List<IDMLTag> list = translatableList.remove(0);
         if (inSkeleton) {
            result.add(list);
            inSkeleton = false;
            continue;
         }

         ArrayList<IDMLTag> textBefore = new ArrayList<IDMLTag>();
         ArrayList<IDMLTag> links = new ArrayList<IDMLTag>();
         ArrayList<IDMLTag> textAfter = new ArrayList<IDMLTag>();

         boolean foundLinks = true;
         while (foundLinks) {
            breakHyperlinkedNumbers(list, textBefore, links, textAfter);

            if (links.size() == 0) {
               foundLinks = false;
               break;
            }

            if (isExtractableTranslatable(textBefore)) {
               result.add(textBefore);
               result.add(links);
            } else {
               // textBefore is not extractable
               List<IDMLTag> prevSkel = result.get(result.size() - 1);
               prevSkel.addAll(textBefore);
               prevSkel.addAll(links);
            }
            list = textAfter;

            textBefore = new ArrayList<IDMLTag>();
            links = new ArrayList<IDMLTag>();
            textAfter = new ArrayList<IDMLTag>();
         }

         if (isExtractableTranslatable(list)) {
            result.add(list);
            inSkeleton = true;
         } else {
            List<IDMLTag> prevSkel = result.get(result.size() - 1);
            prevSkel.addAll(list);
            prevSkel.addAll(translatableList.remove(0));
            inSkeleton = false;
         }
      }
      return result;
   }

   /**
    * Finds the first HyperlinkTextSource tag whose content is a page number or range, and puts it,
    * everything up to the next HyperlinkTextSource tag, and a ", " ending the preceding text into
    * links; that text node is shortened in place. Example: text "Apples, " followed by a link to
    * 12 gives before "Apples" and links [", ", start tag, 12, end tag].
    */
   private void breakHyperlinkedNumbers(List<IDMLTag> list, List<IDMLTag> textBefore, List<IDMLTag> links,
      List<IDMLTag> textAfter) {
      int max = list.size();
      for (int i = 0; i < max; i++) {
         IDMLTag tag = list.get(i);
         if (tag.isText()) {
            textBefore.add(tag);
            continue;
         }
         if (tag.getTag().getName().equals("HyperlinkTextSource") && isHyperlinkedNumber(tag.getTag())) {
            // Found linked number
            links.add(tag);
            while (++i < max) {
               tag = list.get(i);
               links.add(tag);
               if (tag.isTag() && tag.getTag().getName().equals("HyperlinkTextSource")) {
                  break;
               }
            }
            int maxk = list.size();
            for (int k = i + 1; k < maxk; k++) {
               textAfter.add(list.get(k));
            }
            if (textBefore.size() > 0) {
               // ----------------------------------------------------------------------------
               // Check if text before ends with ', ' and move to link
               // ----------------------------------------------------------------------------
               IDMLTag lastText = textBefore.get(textBefore.size() - 1);
               if (lastText.isText()) {
                  Node lastTextNode = lastText.getTextNodes().get(lastText.getTextNodes().size() - 1);

                  if (lastTextNode.getNodeType() == Node.TEXT_NODE) {
                     String text = lastTextNode.getText();
                     // Text that is exactly ", " stays where it is.
                     if (text.length() > 2 && text.endsWith(", ")) {
                        // Move ', ' to link
                        lastTextNode.setText(text.substring(0, text.length() - 2));
                        List<Node> newSkel = new ArrayList<Node>();
                        newSkel.add(DocumentHelper.createText(", "));

                        links.add(0, new IDMLTag(newSkel));
                     }
                  }
               }
            }
            return;
         }
         textBefore.add(tag);
      }
   }

   // --------------------------------------------------------------------------------------------
   // Utility methods
   // --------------------------------------------------------------------------------------------

   /**
    * Make temp directory
    *
    * @return the temp directory
    */
   private String makeTempDirectory() {
      // Reserves a unique name through createTempFile, then replaces that file with a directory of
      // the same name.
      try {
         File tempdir = File.createTempFile("idml", ".tmp");
         tempdir.delete();
         tempdir.mkdir();
         return tempdir.getAbsolutePath();
      } catch (IOException ex) {
         throw new RuntimeException(ex);
      }
   }

   /**
    * Read designmap
    */
   private Document readDesignmapDocument() {
      // Parsed once and then served from the field; normalize joins adjacent text nodes.
      if (designmapDocument == null) {
         designmapDocument = readDocument("designmap.xml");

         // Remove redundiuant text nodes
         designmapDocument.normalize();
      }
      return designmapDocument;
   }

   /**
    * Fonts
    */
   private Document readFontsDocument() {
      if (fontsDocument == null) {
         fontsDocument = readDocument("Resources/Fonts.xml");

         // Remove redundiuant text nodes
         fontsDocument.normalize();
      }
      return fontsDocument;
   }

   /**
    * Read styles document
    */
   private Document readStylesDocument() {
      if (stylesDocument == null) {
         stylesDocument = readDocument("Resources/Styles.xml");
         // Remove redundant text nodes
         stylesDocument.normalize();
      }
      return stylesDocument;
   }

   private Document readMetadataDocument() {
      if (metadataDocument == null) {
         metadataDocument = readDocument("META-INF/metadata.xml");
         metadataDocument.normalize();
      }
      return metadataDocument;
   }

   /**
    * Does file exist in temp directory
    *
    * @param filename Filename relative to temp directory
    * @return true if file exists in the temp directory.
    */
   private boolean fileExists(String filename) {
      return new File(tempDirectory + File.separator + filename).exists();
   }

   /**
    * Read a file in the temp diectory an convert to Document
    *
    * @param filename Filename relative to temp directory
    * @return Document
    */
   Document readDocument(String filename) {

      // Parses a fresh copy on every call, without caching, so edits to it are lost unless
      // writeDocument saves it.
      Document result = XmlParser.parseXmlFile(tempDirectory + File.separator + filename);

      // Remove redundant text nodes
      result.normalize();
      return result;
   }

   /**
    * Write the designmap document into temp directory
    *
    * @param doc Document
    * @throws IOException
    */
   private void writeDesignmapDocument(Document doc) throws IOException {
      writeDocument(doc, "designmap.xml");
   }

   /**
    * Write the styles document into temp directory
    *
    * @param doc Document
    * @throws IOException
    */
   private void writeStylesDocument(Document doc) throws IOException {
      writeDocument(doc, "Resources/Styles.xml");
   }

   /**
    * Write the fonts document into temp directory
    *
    * @param doc Document
    * @throws IOException
    */
   private void writeFontsDocument(Document doc) throws IOException {
      writeDocument(doc, "Resources/Fonts.xml");
   }

   /**
    * Write the metadata document into temp directory
    *
    * @param doc Document
    * @throws IOException
    */
   private void writeMetadataDocument(Document doc) throws IOException {
      writeDocument(doc, "META-INF/metadata.xml");
   }

   /**
    * Write a document to a file in UTF-8.
    *
    * @param doc Document
    * @param filename Relative path in temp directory
    * @throws IOException
    */
   private void writeDocument(Document doc, String filename) throws IOException {
      // Overwrites the part in the temporary directory in UTF-8; errors while closing are ignored.
      Writer writer = null;
      try {
         writer = new BufferedWriter(new OutputStreamWriter(
            new FileOutputStream(tempDirectory + File.separator + filename), "UTF8"));
         doc.write(writer);
      } finally {
         IOUtils.closeQuietly(writer);
      }
   }

   /**
    * Write a ICML document to a file in UTF-8.
    *
    * @param doc Document
    * @param filename Path of the file
    * @throws IOException
    */
   private void writeICMLDocument(Document doc, String filename) throws IOException {
      Writer writer = null;
      try {
         writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), "UTF8"));
         doc.write(writer);
      } finally {
         IOUtils.closeQuietly(writer);
      }
   }

   /**
    * String to Double, clamped to the range MIN_DOUBLE..MAX_DOUBLE
    *
    * @param number Number as string
    * @return the clamped value
    */
   private Double stringToDouble(String number) {
      // Example: 2500000 becomes 1000000 and -3e7 becomes -1000000; text that is not a number
      // throws NumberFormatException.
      double result = Double.parseDouble(number);
      if (Math.abs(result) > MAX_DOUBLE) {
         if (number.startsWith("-")) {
            result = MIN_DOUBLE;
         } else {
            result = MAX_DOUBLE;
         }
      }
      return result;
   }

   private boolean isSymbolFont(String fontname) {
      return ArrayUtils.contains(s_symbolFonts, fontname);
   }

   /**
    * True only for a ParagraphStyleRange directly inside HiddenText.
    */
   private boolean isHiddenText(Element element) {
      String name = element.getName();
      if ("ParagraphStyleRange".equals(name)) {
         if (element.getParent() != null) {
            return element.getParent().getName().equals("HiddenText");
         }
      }
      return false;
   }

   /**
    * Guesses whether a story is an index: every element child of each direct CharacterStyleRange
    * of every paragraph may only be Br, Properties, HyperlinkTextSource, or Content made of
    * letters, digits, spaces, control characters and the open, close, dash, connector and other
    * punctuation classes. It is an index when at least one hyperlink is a number and their count
    * reaches half the paragraphs, rounded down: five paragraphs need two.
    */
   private boolean isIndexStory(Document storyDoc) {

      Element root = storyDoc.getRootElement();

      int paraCount = 0;
      int linkedNumberCount = 0;

      List<Element> paras = (List<Element>) (List<?>) root.selectNodes("//ParagraphStyleRange");
      int max = paras.size();
      for (int i = 0; i < max; i++) {
         Element para = paras.get(i);
         paraCount++;
         List<Element> csrs = (List<Element>) (List<?>) para.selectNodes("CharacterStyleRange");
         int maxj = csrs.size();
         for (int j = 0; j < maxj; j++) {
            Element csr = csrs.get(j);

            List<Element> children = csr.elements();
            int maxk = children.size();
            for (int k = 0; k < maxk; k++) {
               Element child = children.get(k);
               if (child.getName().equals("Br")) {
                  continue;
               }
               if (child.getName().equals("Properties")) {
                  continue;
               }
               if (child.getName().equals("Content")) {
                  String text = child.getText();
                  for (char ch : text.toCharArray()) {
                     int type = Character.getType(ch);
                     if (Character.isLetterOrDigit(ch)) {
                        continue;
                     }
                     if (Character.isSpaceChar(ch)) {
                        continue;
                     }
                     if (type == Character.START_PUNCTUATION) {
                        continue;
                     }
                     if (type == Character.END_PUNCTUATION) {
                        continue;
                     }
                     if (type == Character.OTHER_PUNCTUATION) {
                        continue;
                     }
                     if (type == Character.CONNECTOR_PUNCTUATION) {
                        continue;
                     }
                     if (type == Character.DASH_PUNCTUATION) {
                        continue;
                     }
                     if (type == Character.CONTROL) {
                        continue;
                     }

                     if (debug) {
                        System.err.println("--> Not an index story because of text `"
                           + text + "' type=" + type);
                     }
                     return false;
                  }
                  continue;
               }
               if (!child.getName().equals("HyperlinkTextSource")) {
                  if (debug) {
                     System.err.println("--> Not index story because of element "
                        + StringUtils.abbreviate(child.asXML(), 100));
                  }
                  return false;
               }
               boolean isNumberOrRange = isHyperlinkedNumber(child);
               if (isNumberOrRange) {
                  linkedNumberCount++;
               }
            } // children
         }
      }

      return paraCount > 0 && linkedNumberCount > 0 && linkedNumberCount >= paraCount / 2;
   }

   /**
    * Example: a link whose trimmed Content is 12-14 matches, while 12, 14 does not; a link without
    * a Content child is not a number.
    */
   private boolean isHyperlinkedNumber(Element hyperlinkTextSource) {
      Element content = hyperlinkTextSource.element("Content");
      if (content == null) {
         return false;
      }

      String text = content.getTextTrim();
      return s_numberRangePatter.matcher(text).matches();
   }

   /**
    * Sends a warning to the warning listener, swallowing any exception so reporting never stops a
    * merge.
    */
   private void warn(String message) {
      if (warningListener != null) {
         try {
            warningListener.listen(0, 0, message);
         } catch (Throwable e) {
            // eat
         }
      }
   }

   /**
    * Sends a status message to the listener, swallowing any exception so reporting never stops a
    * run.
    */
   private void speak(String message) {
      if (listener != null) {
         try {
            listener.listen(0, 0, message);
         } catch (Throwable e) {
            // eat
         }
      }
   }

   public boolean isExternalTagBr() {
      return this.isExternalTagBr;
   }

   public void setExternalTagBr(boolean isExternalTagBr) {
      this.isExternalTagBr = isExternalTagBr;
   }

   /**
    * Takes effect at the next write, which passes it to the builder.
    */
   public void setParaPerPage(int paraPerPage) {
      this.paraPerPage = paraPerPage;
   }
}
