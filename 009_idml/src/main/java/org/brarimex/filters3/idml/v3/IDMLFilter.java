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

public abstract class IDMLFilter extends SystemConfigurable implements Configurable {
   private static final String DATATYPE = "idml";

   private static final String DATATYPE_ICML = "icml";

   private static final String UTF8 = "UTF8";

   /**
    * The version of this filter.
    */
   public static final String CURRENT_FILTER_VERSION = "3";

   private static final String SPACE = " ";

   /**
    * Keys read from the configuration in setConfiguration; the matching OPTION_ names below are
    * shorter forms of the same settings.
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
    * The tab and U+2028 strategies use the same three values: leave the character alone, turn it
    * into a tag, or treat it as a break.
    */
   public static final String STRATEGY_TAB_NONE = "none";
   public static final String STRATEGY_TAB_TAG = "tag";
   public static final String STRATEGY_TAB_BREAK = "break";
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

   private static final String DESIGNMAPXML = "designmap.xml";
   private static final String FONTSXML = "Resources/Fonts.xml";
   private static final String STYLESXML = "Resources/Styles.xml";
   private static final String METADATAXML = "META-INF/metadata.xml";
   public static final String APPLIED_LANGUAGE_ATTRIBUTE = "AppliedLanguage";
   public static final String CHARACTER_STYLE_RANGE_CTYPE = "x-CharacterStyleRange";
   public static final String TURKISH_APPLIED_LANGUAGE = "$ID/Turkish";

   /**
    * Bounds used for numeric values; these fields are not final, so any code in this class could
    * change them.
    */
   private static double MAX_DOUBLE = 1000000.0d;
   private static double MIN_DOUBLE = -1000000.0d;

   private static final String RESULT_TEXT = "ResultText";
   private static final String TEXT_VARIABLE_INSTANCE = "TextVariableInstance";

   /**
    * Maps a cross-reference building block type to the short text shown in its place.
    */
   private static final Map<String, String> s_blockTypeDisplayTexts = new HashMap<String, String>();
   private static final Pattern s_numberRangePatter;
   /**
    * Font family names treated as symbol fonts. Matching against these names is by exact string,
    * so a differently spelled family name is not recognised.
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
      // Keys must match the building block type names exactly; an unknown type has no entry and
      // the lookup returns null.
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

   /**
    * Datatype label for full IDML packages; ICML files use the separate label below.
    */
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

   private Configuration _config = new BaseConfiguration();
   /**
    * Source locale defaults to US English when the caller never sets one; the target locale has no
    * default and stays null until set.
    */
   private Locale _sourceLocale = Locale.US;
   private Locale _targetLocale;
   private String _filename;
   private XliffDocument _doc;
   private Unmerge _unmerge;
   private Iterator<XliffParagraph> _paraIterator;
   private Map<String, XliffParagraph> _paragraphs;

   private String targetFile;
   private String tempDirectory;

   private ProcessStatusListener listener = null;
   private ProcessStatusListener warningListener = null;

   private ExtractionSupportFactory extractionSupportFactory = new ExtractionSupportFactory();
   ExtractionSupport extractionSupport;

   private boolean validate = false;
   private boolean debug = false;
   private boolean debugFontMapping = false;
   private DefaultXliffBuilder builder = null;

   private List<IDMLTag> translatableList = new java.util.ArrayList<IDMLTag>();
   private List<IDMLTag> translatablePrefixList = new java.util.ArrayList<IDMLTag>();
   private List<IDMLTag> translatableSuffixList = new java.util.ArrayList<IDMLTag>();
   private ArrayList<String> inlineObjectRules = new java.util.ArrayList<String>();
   private int maxUniqueDestination = 0;
   private int xParagraphCt = 0;
   private int paraPerPage = 0;

   private boolean isPreviewMode = false;
   private boolean generatePreviewBookmarks = false;
   private String fontMapFilename = null;
   private boolean isProcessFontmapping = false;
   private ArrayList<String> symbolFonts = new java.util.ArrayList<String>();
   private ArrayList<String> unmappableStyles = new java.util.ArrayList<String>();
   /**
    * A value of -1 marks a writing script that has not yet been determined.
    */
   private int sourceLocaleWritingScript = -1;
   private int targetLocaleWritingScript = -1;
   private String targetLocaleDefaultFontFamilyName = null;
   private Element targetLocaleDefaultFontFamilyElement = null;
   private List<List<String>> segmentIDs = new ArrayList<List<String>>();

   // Hyperlink insertion
   private HyperlinkInserter hyperlinkInserter = new HyperlinkInserter();

   Map<String, String> callbackUrls = new HashMap<String, String>();
   private Document designmapDocument = null;
   private Document fontsDocument = null;
   private Document stylesDocument = null;
   private Document metadataDocument = null;

   private boolean isExtractHiddenLayers = false;
   /**
    * Defaults used when the configuration does not mention an option: locked layers, master
    * spreads, index topics, index story detection, tracking removal and external line break tags
    * are on; the other extraction options are off.
    */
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
   private boolean isDeleteLeading = false;
   private boolean isDeleteTracking = true;
   private boolean isExternalTagBr = true;
   private boolean isExtractTextVariable = false;

   private Pattern internalTagPattern = null;
   private String strategyTab = STRATEGY_TAB_NONE;
   /**
    * Default handling for the U+2028 line separator is to turn it into a tag, whereas tabs are
    * left as they are by default.
    */
   private String strategy2028 = STRATEGY_2028_TAG;
   private List<String> extractableHiddenLayers;
   private List<String> indexStories;
   private boolean isIndexStory;

   private int ridCount = 0;
   private int objectCount = 0;
   private Throwable mergeException;

   private boolean firstParagraphInStory;

   private SegmentUrlCallback segmentUrlCallback = null;

   /** Counter of the non-hidden segments, starting at 1 */
   private final MutableInt segmentCounter = new MutableInt(1);
   private SegmentUrlCallbackImpl callbackImpl = new SegmentUrlCallbackImpl();

   class SegmentUrlCallbackImpl {
      String insertSegmentUrl(XliffSegment xliffSegment, int segmentOrdinalNumber) {
         // A URL is requested only when a callback is registered and the segment is visible;
         // hidden segments and a missing callback both yield null.
         if (getSegmentUrlCallback() != null && !xliffSegment.isHidden()) {
            return getSegmentUrlCallback().provideUrl(new SegmentInfoImpl(xliffSegment, segmentOrdinalNumber, true));
         }

         return null;
      }

      /**
       * Keeps the ordinal passed to the callback in step with visible segments only: after two
       * visible segments and one hidden one the counter reads 3, not 4.
       */
      void incrementSegmentCounter(MutableInt segmentCounter, XliffSegment segment) {
         // hidden segments should not have their segment number incremented
         if (!segment.isHidden()) {
            segmentCounter.increment();
         }
      }
   }

   public IDMLFilter() {
      super("properties/idml/idml.properties");
   }

   /**
    * Chains to the default constructor first so the properties file is loaded before the callback
    * is stored.
    */
   public IDMLFilter(SegmentUrlCallback segmentUrlCallback) {
      this();
      this.segmentUrlCallback = segmentUrlCallback;
      this.callbackImpl = new SegmentUrlCallbackImpl();
   }

   @Override
   public Configuration getConfiguration() {
      return _config;
   }

   @Override
   public void setConfiguration(Configuration userConfig) {
      // Layers the caller's settings over the defaults from the properties file, then copies each
      // known key into a field. A key missing from the merged settings keeps the field's current
      // value, so calling this twice never resets an option to its compiled default.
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

      // When the key is absent the current list is passed back as the default, which is null until
      // a value has been configured.
      extractableHiddenLayers = ConfigurationHelper.getList(_config, KEY_EXTRACTABLE_HIDDEN_LAYERS,
            extractableHiddenLayers);

      isExtractTextVariable = _config.getBoolean(KEY_EXTRACT_TEXT_VARIABLES, isExtractTextVariable);

      // The inline tag pattern is only replaced when the key holds a non-empty value; an empty or
      // missing key leaves any pattern set by an earlier call in place rather than clearing it.
      // The pattern is compiled with DOTALL so a tag may span line breaks, and an invalid
      // expression fails here with a PatternSyntaxException.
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

   abstract protected void processParagraph(Element ePara, List<List<IDMLTag>> theTagsList);

   abstract protected void processMetadata(Element extractedNode, String key);

   abstract protected void processBookmark(Element metadata, String bookmarkName);

   abstract protected void processIndexTopic(Element metadata, String indexTopic);

   abstract protected void processCrossReferenceFormat(Element format);

   abstract protected void processCustomAltText(Element listItem, String altText);

   abstract protected void processTextVariable(Element textVariable, String variableName);

   abstract protected void processCustomBullet(Attribute attribute, String bullet);

   /**
    * Each call replaces the remembered temporary directory, so a directory from an earlier unzip
    * that was not deleted first is no longer tracked and will not be removed by the delete method.
    */
   List<String> unzipIDMLFile(String compressedFile) {
      tempDirectory = makeTempDirectory();
      return UnzipUtil.unzipFile(compressedFile, tempDirectory);
   }

   /**
    * Safe to call more than once or before any unzip: a null directory is skipped and the field is
    * always cleared afterwards. Deletion errors are ignored.
    */
   void deleteUnzippedIDMLDirectory() {
      if (tempDirectory != null) {
         FileUtils.deleteQuietly(new File(tempDirectory));
      }

      tempDirectory = null;
   }

}
