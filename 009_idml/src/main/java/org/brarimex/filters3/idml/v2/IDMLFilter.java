/*
 * Converts an IDML package into XLIFF and merges translated XLIFF back into a new IDML package.
 * The convert-mode flag picks the direction. Both write and writeTranslatedDocument unzip the
 * package into a temporary directory, order the visible stories by spread position, and walk each
 * story with visitElement, which flattens every paragraph into a list of IDMLTag entries. In
 * convert mode, handleParagraph turns the span of extractable Content into an XLIFF paragraph and
 * records its id for the skeleton. In merge mode, that span is replaced by composed target text
 * and the story is rebuilt in mergeBuffer, so paragraphs must be visited in the same order as
 * during extraction.
 */
package org.brarimex.filters3.idml.v2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableBoolean;
import org.apache.commons.lang.mutable.MutableInt;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.dom4j.util.NodeComparator;
import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.filters3.extraction.ExtractionSupportFactory;
import org.brarimex.filters3.idml.Messages;
import org.brarimex.filters3.idml.SegmentInfoImpl;
import org.brarimex.filters3.idml.SegmentUrlCallback;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.configuration.Configurable;
import org.brarimex.foundation3.configuration.SystemConfigurable;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.io.zip.UnzipUtil;
import org.brarimex.foundation3.io.zip.ZipUtil;
import org.brarimex.foundation3.placeables.BreakPlaceable;
import org.brarimex.foundation3.placeables.BreakPlaceableType;
import org.brarimex.foundation3.placeables.DefaultPlaceableTypes;
import org.brarimex.foundation3.placeables.Placeable;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableTagName;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.DefaultXliffBuilder;
import org.brarimex.foundation3.xliff.PhantomTagConverter;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.XliffValidator;
import org.brarimex.foundation3.xliff.model.AbstractXliffContent;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.placeables.XliffPlaceableContentBuilder;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;
import org.brarimex.foundation3.xliff.splitmerge.Unmerge;
import org.brarimex.foundation3.xml.XmlParser;
import org.brarimex.foundation3.xml.XmlUtils;

/**
 * The fields carry state from story to story: the tag list of the current paragraph, the paragraph
 * cursor, the pending footnote ids and the cached package documents. Each run resets only some of
 * them at its start, such as xParagraphCt and the extraction rules.
 */
public class IDMLFilter extends SystemConfigurable implements Configurable {
    /**
     * Datatype
     */
    private static final String DATATYPE = "idml";

    /**
     * Java charset alias for UTF-8, used by writeDocument when it writes package XML back into the
     * temporary directory.
     */
    private static final String UTF8 = "UTF8";

    /**
     * What we mark as the current filters version
     */
    public static final String CURRENT_FILTER_VERSION = "2";

    /**
     * Enable XML validation of the XLIFF prduced when creating the
     * vanilla XLIFF
     */
    public static final String KEY_CONVERTER_VALIDATE = "filter.extractor.validate";

    /**
     * Enable produce conversion log when creating the vanilla XLIFF
     */
    public static final String KEY_CONVERTER_DEBUG = "filter.extractor.debug";

    /**
     * When this key is blank, populateTargetLocaleDefaultFontFamily falls back to the font mapping
     * file bundled on the classpath.
     */
    public static final String KEY_FONTMAPPINGFILE = "idml.fontmapping.file";

    /**
     * These four keys are read in setConfiguration. Their defaults are false, false, false and
     * true, matching the initial values of the flag fields.
     */
    public static final String KEY_TRANSLATE_HIDDEN_LAYERS = "idml.extractHiddenLayers";
    public static final String KEY_TRANSLATE_LOCKED_LAYERS = "idml.extractLockedLayers";
    public static final String KEY_EXTRACT_DELETED_TEXT = "idml.extractDeletedText";
    public static final String KEY_EXTERNAL_TAG_BR = "idml.br.set.external";

    /**
     * Option key
     */
    public static final String OPTION_TRANSLATE_HIDDEN_LAYERS = "extractHiddenLayers";
    public static final String OPTION_TRANSLATE_LOCKED_LAYERS = "extractLockedLayers";
    public static final String OPTION_EXTRACT_DELETED_TEXT = "extractDeletedText";
    public static final String OPTION_EXTERNAL_TAG_BR = "brExternal";

    /*
     * For preview
     */
    private static final String DESIGNMAPXML = "designmap.xml";
    /**
     * These paths are relative to the unzipped package root, and fileInTempDirectory resolves
     * them.
     */
    private static final String FONTSXML = "Resources/Fonts.xml";
    private static final String STYLESXML = "Resources/Styles.xml";

    /**
     * Encoded forms of the tags, used in convert mode, where tag text is stored entity-escaped so
     * it can become placeable content. getTranslatableTextSegment finds Content spans only by
     * comparing against these encoded markers.
     */
    private static final String FOOTNOTE_OPEN_TAG = "&lt;Footnote&gt;";
    private static final String CONTENT_OPEN_TAG = "&lt;Content&gt;";
    private static final String CONTENT_CLOSE_TAG = "&lt;/Content&gt;";
    private static final String OPEN_MARKER = "&lt;";
    private static final String CLOSE_MARKER = "&gt;";
    /**
     * Literal delimiters, used in merge mode, where tags are written straight into the rebuilt
     * story XML.
     */
    private static final String DECODE_OPEN_MARKER = "<";
    private static final String DECODE_CLOSE_MARKER = ">";

    /**
     * Kinds of IDMLTag entry. trackTranslatable stores the string in the open-tag, text or
     * close-tag slot by kind, and getPlaceableClosingType maps the kinds to placeable closing
     * types.
     */
    private static final int OPEN_TAG = 1;
    private static final int TRANSLATABLE_TEXT = 2;
    private static final int CLOSE_TAG = 3;
    private static final int STANDALONE_TAG = 4;

    /**
     * Placeable type given to every tag placeable that createPlaceable builds, whatever the tag
     * is.
     */
    private static final String UNKNOWN_PLACEABLE_HOLDER_TYPE = "x-unknown";

    /**
     * stringToDouble clamps coordinate values to these bounds, so outlying ItemTransform or Anchor
     * numbers still order frames. For example, 25000 becomes 10000 and -30000 becomes -10000.
     */
    private static double MAX_DOUBLE = 10000d;
    private static double MIN_DOUBLE = -10000d;

    // Matches placeable ids in XLIFF skeleton
    private static final Pattern re_skeletonPids = Pattern.compile(Pattern.quote("\uFFFC{") + "([-_A-Za-z0-9,0-9]+?)" + Pattern.quote("}\uFFFC"), Pattern.DOTALL);

    /**
     * Configuration
     */
    private Configuration _config = new BaseConfiguration();

    /**
     * Input IDML file
     */
    private String _filename;

    /**
     * Path of the temporary dierctory where the input IDML file
     * is extracted from and merged back.
     */
    private String tempDirectory;

    /**
     * Where to save the XLIFF when done extracting
     */
    private String targetXliffFile;

    //Optional listeners to notify program events
    // errors/warning during extraction
    private ProcessStatusListener listener = null;
    /**
     * Receives messages from warn, while listener receives errors from speak. Exceptions thrown by
     * either listener are swallowed.
     */
    private ProcessStatusListener warningListener = null;

    // for create extraction format item
    private ExtractionSupportFactory extractionSupportFactory = new ExtractionSupportFactory();
    /**
     * Decides whether a piece of text is worth extracting. It is created for the source locale at
     * the start of both write and writeTranslatedDocument, before any story is visited.
     */
    private ExtractionSupport extractionSupport;

    //XLIFF document to be produced
    private XliffDocument _doc;

    //XLIFF parahraphs for merging
    private Unmerge _unmerge;
    /**
     * Paragraphs looked up by id when no XliffDocument is set. retrieveParagraph consults it only
     * when _doc is null.
     */
    private Map<String, XliffParagraph> _paragraphs;

    /**
     * Flags to switch on/off debugging, validation
     */
    private boolean validate = false;
    private boolean debug = false;

    //Builder to create new XLIFF ducument
    private DefaultXliffBuilder builder = null;
    /**
     * XLIFF content of the paragraph being built in convert mode. initParagraph and resetParagraph
     * replace it, and so does writeFootnote after each note paragraph.
     */
    private XliffTranslatableContentBuilder txContentBuilder = null;
    /**
     * Flat, ordered list of tags and texts for the current paragraph. Span indexes from
     * getTranslatableSegment point into this list, so entries are only ever appended between
     * resets.
     */
    private List<IDMLTag> translatableList = new ArrayList<>();
    /**
     * Skeleton text built at the end of write. Each recorded paragraph id is wrapped in a
     * placeholder that re_skeletonPids can read back at merge time.
     */
    private StringBuffer skeleton = new StringBuffer();
    /**
     * In convert mode, counts the paragraphs added so far; writeFootnote uses it as the skeleton
     * index of the next entry. In merge mode, it is the cursor into xParagraphIds for the next
     * top-level paragraph.
     */
    private int xParagraphCt = 0; // paragraph sequence
    /**
     * Merge-time skeleton entries. An entry may hold a paragraph id followed by comma-separated
     * indexes of its footnote entries, as in "a,5". Consumed slots are set to null so the cursor
     * skips them.
     */
    private List<String> xParagraphIds = new ArrayList<>(); // only paragraph which need to extract text content
    private String[] noteIdx = null; // footnote paragraph indexes still pending for the current paragraph id
    /**
     * Convert-time skeleton entries in document order. A footnote paragraph is appended after its
     * host, and the host entry gains ",index", where index is the position of the footnote's
     * entry.
     */
    private List<String> xSkeletonParagraphIds = new ArrayList<>();

    // Extraction rules
    private List<String> paragraphPrefixRules = new ArrayList<>();
    private List<String> internalTagRules = new ArrayList<>();
    private List<String> internalMarkRules = new ArrayList<>();
    private List<String> externalTagRules = new ArrayList<>();
    /**
     * Merge-mode output for the story being rebuilt. writeTranslation appends to it, and
     * writeTranslatedDocument reparses the result as XML.
     */
    private StringBuffer mergeBuffer = new StringBuffer();

    /*
     * Convert mode
     */
    private boolean isConvertMode = true;

    /*
     * For preview
     */
    private boolean isPreviewMode = false;

    /*
     * For font mapping
     */
    private String fontMapFilename = null;
    /**
     * Filled from the font mapping file. A font listed in symbolFonts, or a style listed in
     * unmappableStyles, is never replaced by isFontReplaceable.
     */
    private List<String> symbolFonts = new ArrayList<>();
    private List<String> unmappableStyles = new ArrayList<>();
    private boolean isProcessFontmapping = false;
    /**
     * Writing-script codes set by isProcessFontmapping. They stay -1 until a locale matches one of
     * its branches. isFontReplaceable compares a font's WritingScript value against the source
     * code.
     */
    private int sourceLocaleWritingScript = -1;
    private int targetLocaleWritingScript = -1;
    /**
     * Target font family chosen from the mapping file. Its element is detached and appended to
     * Fonts.xml when Fonts.xml has no family of that name.
     */
    private String targetLocaleDefaultFontFamilyName = null;
    private Element targetLocaleDefaultFontFamilyElement = null;
    /**
     * Preview-mode bookmarks, mapping name to Self. Insertion order is kept, so generateBookmarks
     * emits Bookmark elements in segment order.
     */
    private LinkedHashMap<String, String> globalBookmarks;

    /**
     * for IDML Auto Recast
     */
    private Locale _sourceLocale = Locale.US;
    private Locale _targetLocale;

    /**
     * Parsed package documents cached by the read methods. writeTranslatedDocument nulls them
     * after a merge so a later run re-reads from its own temporary directory.
     */
    private Document designmapDocument = null;
    private Document fontsDocument = null;
    private Document stylesDocument = null;

    /*
     * For ignoring hidden and locked layers
     */
    private boolean isTranslateHiddenLayers = false;
    private boolean isTranslateLockedLayers = false;

    /*
     * For extracting inline deleted changes
     */
    private boolean isExtractDeletedText = false;

    /*
     * For Treating br as external tag
     */
    private boolean isExternalTagBr = true;

    /*
     * Used for counting the Placeable RID
     */
    private int placeableRidCt = 0;
    /**
     * When false, getPlaceableClosingType turns every tag into a standalone placeable.
     * placeableRidCt increases across paragraphs and is not reset per paragraph, so reference ids
     * stay distinct within a run.
     */
    private boolean isPlaceablePairEnabled = true;

    private SegmentUrlCallback segmentUrlCallback;

    /**
     * One-based ordinal passed to the URL callback. It advances only for segments that are not
     * hidden.
     */
    private final MutableInt segmentCounter = new MutableInt(1);

    private SegmentUrlCallbackImpl callbackImpl;

    /**
     * Builds a filter that asks the given callback for a URL to link each visible segment during
     * preview merge.
     */
    public IDMLFilter(SegmentUrlCallback segmentUrlCallback) {
        this.segmentUrlCallback = segmentUrlCallback;
        this.callbackImpl = new SegmentUrlCallbackImpl();
    }

    public IDMLFilter() {
        this.callbackImpl = new SegmentUrlCallbackImpl();
    }

    public static final String getDatatype() {
        return DATATYPE;
    }

    public Configuration getConfiguration() {
        return _config;
    }

    /**
     * Each flag is read with its current value as the default, so keys missing from the merged
     * configuration leave earlier settings in place.
     */
    public void setConfiguration(Configuration userConfig) {
        _config = mergeConfigs(userConfig);
        validate = _config.getBoolean(KEY_CONVERTER_VALIDATE, validate);
        debug = _config.getBoolean(KEY_CONVERTER_DEBUG, debug);
        fontMapFilename = _config.getString(KEY_FONTMAPPINGFILE, fontMapFilename);
        isTranslateHiddenLayers = _config.getBoolean(KEY_TRANSLATE_HIDDEN_LAYERS, isTranslateHiddenLayers);
        isTranslateLockedLayers = _config.getBoolean(KEY_TRANSLATE_LOCKED_LAYERS, isTranslateLockedLayers);
        isExtractDeletedText = _config.getBoolean(KEY_EXTRACT_DELETED_TEXT, isExtractDeletedText);
        isExternalTagBr = _config.getBoolean(KEY_EXTERNAL_TAG_BR, isExternalTagBr);
    }

    public void setListener(ProcessStatusListener listener) {
        this.listener = listener;
    }

    public void setWarningListener(ProcessStatusListener listener) {
        this.warningListener = listener;
    }

    /**
     * validateInput requires this path to name an existing file before extraction or merge starts.
     */
    public void setIDMLFile(String filename) {
        _filename = filename;
    }

    public void setSourceLocale(Locale sourceLocale) {
        this._sourceLocale = sourceLocale;
    }

    public void setTargetLocale(Locale targetLocale) {
        this._targetLocale = targetLocale;
    }

    public SegmentUrlCallback getSegmentUrlCallback() {
        return segmentUrlCallback;
    }

    public void setSegmentUrlCallback(SegmentUrlCallback segmentUrlCallback) {
        this.segmentUrlCallback = segmentUrlCallback;
    }

    /**
     * Hidden segments get no URL and do not advance the counter, so the ordinals count visible
     * segments only.
     */
    class SegmentUrlCallbackImpl {

        /**
         * Returns null when no callback is set or the segment is hidden.
         * insertHrefLinkTagToSegment then adds no link placeable.
         */
        String insertSegmentUrl(XliffSegment xliffSegment, int segmentOrdinalNumber) {
            return getSegmentUrlCallback() != null && !xliffSegment.isHidden() ? getSegmentUrlCallback().provideUrl(new SegmentInfoImpl(
                    xliffSegment, segmentOrdinalNumber, true)) : null;
        }

        void incrementSegmentCounter(MutableInt segmentCounter, XliffSegment segment) {
            if (!segment.isHidden()) {
                segmentCounter.increment();
            }
        }
    }

    /*-------------------- For extraction processing: IDMLtag => XLIFF doc ---------------*/
    /**
     * Description: Write IDML to the XLIFF filemat
     */
    public void write(int paraPerPage) {

        // The extraction rules and the extraction support must exist before any story is visited,
        // because visitElement and isExtractableTranslatable consult both.
        validateInput();
        setExtractionRules();
        extractionSupport = extractionSupportFactory.getExtractionSupport(_sourceLocale, null /* extractionFile */,
                _config);

        // The package is unzipped into a fresh temporary directory. The finally block below
        // deletes it whether extraction succeeds or fails.
        File tempdir = makeTempDirectory();
        List<String> filenames = UnzipUtil.unzipFile(_filename, tempdir.getAbsolutePath());
        try {
            int max;
            xParagraphCt = 0;

            builder = new DefaultXliffBuilder(_sourceLocale, _filename, DATATYPE);
            builder.setParagraphsPerPage(paraPerPage);
            // The filter version and configuration are stored in the XLIFF, so setXliffDocument
            // can restore the same settings at merge time.
            builder.setCanAddFormatting(false);
            builder.addFiltersVersion(CURRENT_FILTER_VERSION);
            builder.addFiltersConfiguration(getConfiguration(), new IDMLXliffConfigurationConverter());

            if (_targetLocale != null)
                builder.setTargetLocale(_targetLocale);

            // Stories come in reading order, which fixes paragraph order in the XLIFF and
            // therefore the order merge must follow.
            List<String> visibleStories = gatherVisibleStories(filenames);
            max = visibleStories.size();
            // Process each file/story
            for (int i = 0; i < max; i++) {
                String story = visibleStories.get(i);
                String storyFilename = "Stories/Story_" + story + ".xml";

                Document storyDoc = readDocument(storyFilename);
                // In convert mode this adds XLIFF paragraphs to the builder and appends their ids
                // to xSkeletonParagraphIds.
                visitStory(storyDoc, _sourceLocale, _targetLocale);
            }
            // From xSkeletonParagraphIds
            for (int i = 0; i < xSkeletonParagraphIds.size(); i++) {
                String xParagraphId = xSkeletonParagraphIds.get(i);
                skeleton.append("\uFFFC{");
                skeleton.append(xParagraphId);
                skeleton.append("}\uFFFC");
                skeleton.append("\n");
            }
            builder.addSkeleton(skeleton.toString());
            skeleton = null;

            // The validator reads the saved file, so the XLIFF is written first. Errors go to the
            // listener and abort the run. Without validation nothing is saved here, and callers
            // use save.
            if (validate) {
                save(getTargetXliffFile());
                XliffValidator validator = new XliffValidator();
                Element errors = validator.validate(getTargetXliffFile());
                if (errors.hasContent()) {
                    String message = "XLIFF validation errors: "
                            + XmlUtils.elementToPrettyString(errors);
                    speak(message);
                    throw new RuntimeException(message);
                }
                if (debug)
                    System.err.println("XLIFF " + getTargetXliffFile()
                            + " validates OK");
            }
        } finally {
            FileUtils.deleteQuietly(tempdir);
        }
    }

    /*-------------------- For aligner processing: XLIFF doc ==> IDML  ---------------*/

    /**
     * Description: Merge translations to source IDML file to create target IDML
     */
    public void writeTranslatedDocument(String targetFile) throws IOException {

        // Needs both an existing IDML file and either an XliffDocument or a paragraph map.
        // Otherwise it throws before doing any work.
        validateInput();
        validateAlignerInput();

        setExtractionRules();
        extractionSupport = extractionSupportFactory.getExtractionSupport(_sourceLocale, null /* extractionFile */, _config);
        // Fills xParagraphIds from the document skeleton. With a paragraph map this returns at
        // once, so setParagraphIds must have been called beforehand.
        setParagraphIdsFromSkeleton();

        // If _doc is null try determining source and target locales
        // from xparagraphs
        if (_doc != null) {
            // Locales stored in the XLIFF take precedence over those given through the setters.
            _sourceLocale = _doc.getSourceLocale();
            _targetLocale = _doc.getTargetLocale();
        }

        // Last resort
        if (_targetLocale == null)
            _targetLocale = _sourceLocale;

        // If writing script for source and target locales are different ,
        // then we need to process font mapping else skip it
        isProcessFontmapping = isProcessFontmapping(_sourceLocale, _targetLocale);

        // The target default font is picked from the mapping file before unzipping, because it
        // depends only on the target locale.
        if (isProcessFontmapping) {
            populateTargetLocaleDefaultFontFamily(_targetLocale);
        }

        // createPreviewBookmark writes into this map, so it must exist before stories are visited
        // in preview mode.
        if (isPreviewMode) {
            this.globalBookmarks = new LinkedHashMap<>();
        }

        // Safe processing
        File tempdir = makeTempDirectory();
        List<String> filenames = UnzipUtil.unzipFile(_filename, tempdir.getAbsolutePath());
        try {
            int max;
            // Fonts.xml is updated and cached first, because getFontWritingScript reads the cached
            // fonts document when styles and stories decide which fonts to replace.
            if (isProcessFontmapping) {
                // Process Resources/Fonts.xml
                fontsDocument = readFontsDocument();

                updateFontsTargetFontFamily(fontsDocument);
                writeFontsDocument(fontsDocument);

                // Process Resources/Styles.xml
                stylesDocument = readStylesDocument();

                replaceStylesAppliedFont(stylesDocument);
                setStylesRtl(stylesDocument, _sourceLocale, _targetLocale);
                writeStylesDocument(stylesDocument);
            }

            // Stories are gathered exactly as in extraction, so each extractable paragraph meets
            // the skeleton id recorded for it.
            List<String> visibleStories = gatherVisibleStories(filenames);

            xParagraphCt = 0;
            max = visibleStories.size();

            // Process each file/story
            for (int i = 0; i < max; i++) {
                String story = visibleStories.get(i);
                String storyFilename = "Stories/Story_" + story + ".xml";

                Document storyDoc = readDocument(storyFilename);

                // The buffer starts empty for each story. visitStory writes the whole story into
                // it only when convert mode is off; otherwise writeTranslation discards everything
                // and the parsed story is empty.
                mergeBuffer = new StringBuffer();
                visitStory(storyDoc, _sourceLocale, _targetLocale);
                String mergedContent = mergeBuffer.toString();
                mergeBuffer = new StringBuffer();

                // The rebuilt text is parsed again so font and direction changes can work on a
                // tree. Ill-formed merged tags make this parse fail.
                storyDoc = XmlParser.parseXml(mergedContent);
                mergedContent = null;

                replaceStoryAppliedFont(storyDoc);
                setStoryRtl(storyDoc, _sourceLocale, _targetLocale);
                setParagraphRtl(storyDoc, _sourceLocale, _targetLocale);

                writeDocument(storyDoc, storyFilename);
            }

            // In preview mode, the bookmarks collected while composing segments are added to
            // designmap.xml.
            if (isPreviewMode) {
                this.designmapDocument = readDesignmapDocument();
                generateBookmarks(designmapDocument, globalBookmarks);
                writeDesignmapDocument(designmapDocument);
            }

            designmapDocument = null;
            stylesDocument = null;
            fontsDocument = null;

            // The original entry list is zipped back, so the output package holds the same files
            // in the same order.
            ZipUtil.compressFiles(tempdir.getAbsolutePath(), filenames, targetFile);

        } finally {
            // Remember temporary directory in case of errors
            if (debug)
                System.err.println("Leaving merged files in " + tempdir);
            else
                FileUtils.deleteQuietly(tempdir);
        }
    }

    /**
     * Unsimplifies the segment first, then returns the target holders when a non-empty target
     * exists, and the source holders otherwise.
     */
    public Iterator<TextHolder> getTextHolderIterator(XliffSegment segment) {
        segment.unsimplify();
        XliffTarget target = segment.getTarget();
        if (target != null && !target.isEmpty()) {
            return target.getTextHolderIterator();
        }
        return segment.getSource().getTextHolderIterator();
    }

    /**
     * Copies the holders in order into the builder, keeping typed placeables as placeables and
     * everything else as plain text.
     */
    private void addAllTextHolderIntoContentBuilder(XliffTranslatableContentBuilder contentBuilder, XliffSegment segment) {
        Iterator<TextHolder> textHolderIterator = getTextHolderIterator(segment);
        while (textHolderIterator.hasNext()) {
            TextHolder textHolder = textHolderIterator.next();
            if (textHolder instanceof TypedPlaceable) {
                TypedPlaceable typedPlaceableHolder = (TypedPlaceable) textHolder;
                contentBuilder.addPlaceable(typedPlaceableHolder);
            } else {
                contentBuilder.addText(textHolder.getText());
            }
        }
    }

    /**
     * Returns one plus the number of placeables in the segment. For example, a segment with two
     * placeables gives 3, which becomes the id of the link tag.
     */
    private MutableInt getLargestTagIdFromTextHolder(XliffSegment segment) {
        MutableInt maxTagId = new MutableInt(1);
        Iterator<TextHolder> textHolderIterator = getTextHolderIterator(segment);
        while (textHolderIterator.hasNext()) {
            TextHolder textHolder = textHolderIterator.next();
            if (textHolder instanceof Placeable) {
                maxTagId.increment();
            }
        }
        return maxTagId;
    }

    // Internal callback implementation
    private void insertHrefLinkTagToSegment(XliffSegment xliffSegment, MutableInt segmentCounter) {
        if (segmentUrlCallback == null) {
            return;
        }
        final String urlWithSegmentId = callbackImpl.insertSegmentUrl(xliffSegment, segmentCounter.intValue());

        final XliffTranslatableContentBuilder contentBuilder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);

        if (StringUtils.isNotEmpty(urlWithSegmentId)) {
            final MutableInt maxTagId = getLargestTagIdFromTextHolder(xliffSegment);
            final TypedPlaceable hrefLinkTag = createHrefLinkTag(urlWithSegmentId, maxTagId);

            contentBuilder.addPlaceable(hrefLinkTag);
        }
        addAllTextHolderIntoContentBuilder(contentBuilder, xliffSegment);

        callbackImpl.incrementSegmentCounter(segmentCounter, xliffSegment);
        xliffSegment.updateTarget(contentBuilder.getTranslatableContent());
        xliffSegment.update();
    }

    /**
     * The tag is a standalone ph of link type, with the anchor markup as content. Its id is the
     * current counter value, which then advances.
     */
    private TypedPlaceable createHrefLinkTag(String urlWithSegmentId, MutableInt maxTagId) {
        String tagContent = createTagContentWithUrlAndSegmentId(urlWithSegmentId);
        final String type = "link"; //$SUPPRESS-WARNINGS$
        PlaceableTypeHolder placeableTypeHolder = PlaceableTypeHolder.createInstance(DefaultPlaceableTypes.normalizeTypeForTagType(PlaceableTagName.PH, type));
        TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, tagContent, placeableTypeHolder, String.valueOf(maxTagId.intValue()));
        maxTagId.increment();
        return tag;
    }

    /**
     * Produces an empty anchor whose href is the URL exactly as the callback returned it.
     */
    private String createTagContentWithUrlAndSegmentId(String urlWithSegmentId) {
        return "<a href=\"" + urlWithSegmentId + "\"></a>";
    }

    /**
     * Description: save XLIFF document
     */
    public void save(String filename) {
        // After saving, the built document is kept so getXliffDocument returns what was written.
        builder.save(new File(filename));
        _doc = builder.getXliffDocument();
    }

    public XliffDocument getXliffDocument() {
        return _doc;
    }

    /**
     * Restores the configuration stored at extraction time. The Unmerge object records paragraphs
     * that were changed after splitting, and retrieveParagraph prefers those.
     */
    public void setXliffDocument(XliffDocument document) {
        this._doc = document;
        // Set filter configuration from the XLIFF document
        setConfiguration(document
                .getConfiguration(new IDMLXliffConfigurationConverter()));

        // Use microseparatism stored in xliff
        // during merge phase
        _unmerge = new Unmerge();
        _unmerge.unmergeXliffDocument(document);
    }

    /**
     * Sets a map of XliffParagraph objects, to merge into IDML
     */
    public void setXliffParagraphMap(Map<String, XliffParagraph> paragraphs) {
        // Paragraphs from the map are used exactly as given, so no Unmerge lookup takes place.
        this._paragraphs = paragraphs;
        // No Unmerge needed, we explicitly set the paragraphs required
        this._unmerge = null;
    }

    public String getTargetXliffFile() {
        return targetXliffFile;
    }

    public void setTargetXliffFile(String targetFilename) {
        this.targetXliffFile = targetFilename;
    }

    // We need the story list from spread and master spread files
    private List<String> gatherVisibleStories(List<String> filenames) {
        // Builds the story order as follows: stories on spreads sorted by vertical position, then
        // designmap stories not yet listed. It then removes hidden, locked and table-of-contents
        // stories and inserts inline stories after their hosts. Layer lists stay empty unless
        // their layers are excluded.
        int max;

        List<String> hiddenLayerList = new ArrayList<>();
        List<String> lockedLayerList = new ArrayList<>();
        List<String> hiddenStoryList = new ArrayList<>();
        List<String> lockedStoryList = new ArrayList<>();
        List<String> tocStoryList = new ArrayList<>();
        // the key for spreadList contains the y-coordinate of the spread.
        // the LinkedList contains the
        // list of the stories in the spread.
        TreeMap<Double, List<String>> orderedSpreadList = new TreeMap<>();

        // Read once and cached, so later uses in the same run reuse this parsed designmap.
        Document designmapDoc = readDesignmapDocument();

        // Check if designmap contains information about hidden or locked layers
        if (!isTranslateHiddenLayers) {
            collectHiddenLayers(designmapDoc, hiddenLayerList);
        }

        if (!isTranslateLockedLayers) {
            collectLockedLayers(designmapDoc, lockedLayerList);
        }

        // Process each Spread_*.xml and Story_*.xml files
        max = filenames.size();
        for (int index = 0; index < max; index++) {
            String filename = filenames.get(index);
            // Master spreads count like spreads. The same routine collects stories on hidden
            // layers and on locked layers, each time with a different layer list.
            if (filename.startsWith("Spreads/Spread_")
                    || filename.startsWith("MasterSpreads/MasterSpread_")) {
                Document spreadDoc = readDocument(filename);
                hiddenStoryList = getHiddenStoryPerSpreadDocument(spreadDoc,
                        hiddenStoryList, hiddenLayerList);
                lockedStoryList = getHiddenStoryPerSpreadDocument(spreadDoc,
                        lockedStoryList, lockedLayerList);
                orderedSpreadList = getStoryListPerSpreadDocument(spreadDoc,
                        orderedSpreadList);
            } else if (filename.startsWith("Stories/Story_")) {
                Document storyDoc = readDocument(filename);
                // Every story file is checked, and those marked as table-of-contents stories are
                // removed from the order below.
                collectTOCStories(storyDoc, tocStoryList);
            }
        }

        List<String> orderedStoryList = getOrderedStoryList(designmapDoc,
                orderedSpreadList);
        orderedStoryList = ListUtils.removeAll(orderedStoryList,
                hiddenStoryList);
        orderedStoryList = ListUtils.removeAll(orderedStoryList,
                lockedStoryList);
        orderedStoryList = ListUtils.removeAll(orderedStoryList, tocStoryList);

        // Stories referenced from text frames inside other stories are added without checking the
        // hidden, locked or table-of-contents lists.
        return addReferencedStory(orderedStoryList);
    }

    /**
     * TreeMap keys ascend, so spreads are taken top to bottom by their Y offset. A story already
     * listed keeps its first position. Designmap stories not placed on any spread go last, in
     * designmap order.
     */
    private List<String> getOrderedStoryList(Document designmapDoc,
                                             TreeMap<Double, List<String>> orderedSpreadList) {
        List<String> spreadStories;
        String story;
        int spreadStoryLen;
        int i;

        List<String> orderedStoryList = new ArrayList<>();
        story = null;

        // Add story collected from spreads
        for (Double key : orderedSpreadList.keySet()) {
            spreadStories = orderedSpreadList.get(key);
            if (spreadStories != null) {
                spreadStoryLen = spreadStories.size();
                for (i = 0; i < spreadStoryLen; i++) {
                    story = spreadStories.get(i);
                    if (!orderedStoryList.contains(story)) {
                        orderedStoryList.add(story);
                    }
                }
            }
        }

        // Add story collected from designmap
        List<Attribute> srcAttrList = (List<Attribute>) (List<?>) designmapDoc
                .selectNodes("/Document/idPkg:Story/@src");
        for (Attribute srcAttr : srcAttrList) {
            // Turns a src value such as "Stories/Story_u1a.xml" into the bare id "u1a".
            story = srcAttr.getValue().replace("Stories/Story_", "");
            story = story.replace(".xml", "");
            if (!orderedStoryList.contains(story)) {
                orderedStoryList.add(story);
            }
        }

        return orderedStoryList;
    }

    /**
     * A LinkedHashSet keeps first occurrences in order, so each story is followed by stories
     * framed inside it that are not yet listed. For example, [A, B] with A framing C gives [A, C,
     * B]. Only the stories of the incoming list are scanned.
     */
    private List<String> addReferencedStory(List<String> orderedStoryList) {
        int index;

        if (CollectionUtils.isEmpty(orderedStoryList)) {
            return orderedStoryList;
        }

        LinkedHashSet<String> refStoryList = new LinkedHashSet<>();
        index = 0;
        int max = orderedStoryList.size();
        while (index < max) {
            String story = orderedStoryList.get(index++);
            refStoryList.add(story);

            String storyFilename = "Stories/Story_" + story + ".xml";

            Document storyDoc = readDocument(storyFilename);

            List<Attribute> innerStories = (List<Attribute>) (List<?>) storyDoc.selectNodes("//TextFrame/@ParentStory");
            for (Attribute innerStory : innerStories) {
                refStoryList.add(innerStory.getValue());
            }
        }

        return new ArrayList<>(refStoryList);
    }

    /**
     * Orders the story ids of one spread's text frames page by page, top to bottom, then left to
     * right. It stores them under the spread's Y offset. Positions are approximated by summing
     * translation values up the parent chain plus the first path point, so rotation and scaling
     * are not taken into account.
     */
    private TreeMap<Double, List<String>> getStoryListPerSpreadDocument(
            Document spreadDoc, TreeMap<Double, List<String>> orderedSpreadList) {

        // Per-page bucket: the page's left X, and frames keyed by Y and then by X, so iteration
        // yields reading order.
        class PageContainer {
            // definition of the (internal) classes used
            // temporarily for collecting the content frames in a for on a
            // particular page
            double xLeft = 0;
            TreeMap<Double, TreeMap<Double, Element>> yOrderedFrames = new TreeMap<>();
        }

        // UNFINISHED!!! Corners for frame on mupltiple spreads
        // also various layers of complications to be taken into account:
        /*
         * Resultant values of transform markers (multiple transform rotates etc)
         * Crop markers of content and group frames and shapes
         */
        List<PageContainer> pageList;
        // Only the first Spread element of the file is used.
        List<Element> spreadList = spreadDoc.getRootElement().elements(
                "Spread");

        // only one Spread per document, when start iterating spreads,
        // we can keep information of Y of the spread in the variable yCoord
        if (spreadList.size() == 0) {
            return orderedSpreadList;
        }

        Element spreadItem = spreadList.get(0);
        Double spreadYCoord = null;
        Attribute itemTransform = spreadItem.attribute("ItemTransform");
        // note: is there a case that the spread can be empty?
        if (itemTransform != null
                && itemTransform.getValue().split(" ").length == 6) {
            // The sixth ItemTransform value serves as the spread's Y offset. A spread without a
            // six-value transform keeps a null key and is dropped at the end.
            spreadYCoord = stringToDouble(itemTransform.getValue().split(" ")[5]);
        }
        pageList = new LinkedList<>();

        List<Element> pageItems = spreadItem.elements("Page");
        itemTransform = null;
        for (Element page : pageItems) {
            itemTransform = page.attribute("ItemTransform");
            if (itemTransform != null
                    && itemTransform.getValue().split(" ").length == 6) {
                PageContainer pageContainer = new PageContainer();
                // The fifth ItemTransform value serves as the page's left X. Pages lacking a
                // six-value transform get no bucket.
                pageContainer.xLeft = stringToDouble(itemTransform.getValue().split(
                        " ")[4]);
                pageList.add(pageContainer);
            }
        }

        // in case no pages have been found still one page
        // or transformation markers captured properly, this is fail safe
        if (pageList.size() == 0 && pageItems.size() == 2
                && spreadItem.attribute("BindingLocation") != null) {

            // Fallback for a two-page spread without usable page transforms: two buckets are
            // placed at BindingLocation and one unit to its right.
            double bindingLocation = stringToDouble(spreadItem
                    .attributeValue("BindingLocation"));
            PageContainer pageContainer = new PageContainer();
            pageContainer.xLeft = bindingLocation;
            pageList.add(pageContainer);

            pageContainer = new PageContainer();
            pageContainer.xLeft = bindingLocation + 1.0d;
            pageList.add(pageContainer);

        }

        // A single bucket at X 0 ensures every frame lands on some page.
        if (pageList.size() == 0) {
            pageList.add(new PageContainer());
        }

        // Includes frames nested in groups, because the search covers all descendants of the
        // spread.
        List<Element> textFrameList = (List<Element>) (List<?>) spreadItem.selectNodes(".//TextFrame");
        itemTransform = null;
        for (Element textFrame : textFrameList) {
            // At first, object is located at 0,0, so we add some
            // vectors to get an absolute coordinate
            double yCoord = 0;
            double xCoord = 0;

            // go upwards in the chain until the spread, sum up all
            // transformations
            // bound boxes and markers opted out. This must be resolved with
            // matrix multiplications
            itemTransform = textFrame.attribute("ItemTransform");
            if (itemTransform != null
                    && itemTransform.getValue().split(" ").length == 6) {
                yCoord += stringToDouble(itemTransform.getValue().split(" ")[5]);
                xCoord += stringToDouble(itemTransform.getValue().split(" ")[4]);
            }
            Element parent = textFrame.getParent();
            // Adds the translation of every ancestor up to the Spread, so a frame inside a moved
            // group is shifted by the group's offset.
            while (!parent.getName().equals("Spread")) {
                itemTransform = parent.attribute("ItemTransform");
                if (itemTransform != null
                        && itemTransform.getValue().split(" ").length == 6) {
                    yCoord += stringToDouble(itemTransform.getValue().split(" ")[5]);
                    xCoord += stringToDouble(itemTransform.getValue().split(" ")[4]);
                }
                parent = parent.getParent();
            }

            // The anchor of the frame's first path point is added as its corner within its own
            // coordinate space.
            Element startCorner = (Element) textFrame
                    .selectSingleNode("./Properties/PathGeometry/GeometryPathType/PathPointArray/PathPointType");

            if (startCorner != null) {
                String xyPair = startCorner.attributeValue("Anchor");
                boolean hasXY = xyPair != null && xyPair.split(" ").length == 2;
                if (hasXY) {
                    yCoord += stringToDouble(xyPair.split(" ")[1]);
                    xCoord += stringToDouble(xyPair.split(" ")[0]);
                }

            }

            // here, we know the value y-coordinate of the spread containing
            // the textframe
            PageContainer previousPage = null;
            int i = 0;
            // Puts the frame on the last page whose left X is at most the frame X, or on the first
            // page when the frame lies left of all pages. For example, with pages at -612 and 0, X
            // 100 goes to the second page and X -700 to the first.
            while (i <= pageList.size()) {

                if (i == pageList.size() || xCoord < pageList.get(i).xLeft) {

                    if (previousPage == null) {
                        previousPage = pageList.get(i);
                    }

                    TreeMap<Double, Element> xOrderedFrames;
                    if (previousPage.yOrderedFrames.containsKey(yCoord)) {
                        xOrderedFrames = previousPage.yOrderedFrames.get(
                                yCoord);
                    } else {
                        xOrderedFrames = new TreeMap<>();
                    }

                    // risk for an infinite loop here?
                    while (xOrderedFrames.containsKey(xCoord)) {
                        xCoord += 0.0001;
                    }

                    xOrderedFrames.put(xCoord, textFrame);
                    previousPage.yOrderedFrames.put(yCoord, xOrderedFrames);
                    break;
                } else {
                    previousPage = pageList.get(i);
                    i++;
                }
            }
        }

        List<String> spreadStoryList = new ArrayList<>();
        for (PageContainer page : pageList) {
            for (Double yCoord : page.yOrderedFrames.keySet()) {
                TreeMap<Double, Element> xOrderedFrames = page
                        .yOrderedFrames.get(yCoord);
                for (Double xCoord : xOrderedFrames.keySet()) {
                    // Each text frame must carry a ParentStory attribute; its value is the story
                    // id listed.
                    String storyId = xOrderedFrames.get(xCoord)
                            .attribute("ParentStory").getValue();
                    spreadStoryList.add(storyId);

                }
            }
        }

        // is the spreadYCoord is 0 (either because someone put it as zero
        // or this is an empty spread) we still include it?
        if (spreadYCoord != null) {
            orderedSpreadList.put(spreadYCoord, spreadStoryList);
        }
        return orderedSpreadList;

    }

    /**
     * Appends to the given list, and returns it, the ParentStory of every frame on one of the
     * given layers, directly or through a group on that layer. Ids may repeat, which does not
     * matter for the later removal. An empty layer list returns the input unchanged.
     */
    private List<String> getHiddenStoryPerSpreadDocument(Document spreadDoc,
                                                         List<String> hiddenStories, List<String> hiddenLayers) {
        int max;

        if (CollectionUtils.isEmpty(hiddenLayers)) {
            return hiddenStories;
        }

        max = hiddenLayers.size();
        for (int i = 0; i < max; i++) {
            String layerID = hiddenLayers.get(i);

            List<Attribute> hiddenStoryList = (List<Attribute>) (List<?>) spreadDoc.selectNodes("//TextFrame[@ItemLayer='"
                    + layerID + "']/@ParentStory");
            for (Attribute hiddenStory : hiddenStoryList) {
                hiddenStories.add(hiddenStory.getValue());
            }
            // Also collects stories behind group which are hiddlened.
            List<Attribute> hiddenGroupStoryList = (List<Attribute>) (List<?>) spreadDoc.selectNodes("//Group[@ItemLayer='"
                    + layerID + "']//TextFrame/@ParentStory");
            for (Attribute hiddenStory : hiddenGroupStoryList) {
                hiddenStories.add(hiddenStory.getValue());
            }
        }

        return hiddenStories;
    }

    /**
     * Init for paragraph
     */
    private void initParagraph() {
        // Starts a fresh content builder and tag list for a paragraph. resetParagraph does the
        // same after a paragraph or an external tag is flushed.
        txContentBuilder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
        translatableList = new ArrayList<>();
    }

    /**
     * Reset for paragraph
     */
    private void resetParagraph() {
        txContentBuilder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
        translatableList = new ArrayList<>();
    }

    /**
     * Description: visit all element and translatables. Assume storyDoc is parsed before and document is normalized
     */
    private void visitStory(Document storyDoc, Locale sourceLocale,
                           Locale targetLocale) {

        // Kerning attributes are stripped and equal character ranges merged before the walk, so
        // fewer tags reach the XLIFF. This is why extraction and merge both call this method.
        initParagraph();
        storyDoc = removeKerning(storyDoc);
        Element rootElement = storyDoc.getRootElement();
        String elementName = rootElement.getQName().getName();
        String nsPrefix = rootElement.getNamespacePrefix();
        String nsURI = rootElement.getNamespaceURI();
        String rootText;
        String rootCloseText;
        String nsName = "xmlns:" + nsPrefix + "=";

        // In merge mode the root is written by hand, with its attributes and a declaration of its
        // own namespace prefix, because visitElement never emits the root tag.
        if (!isConvertMode) {
            nsPrefix = rootElement.getNamespacePrefix();
            nsURI = rootElement.getNamespaceURI();
            rootText = "<" + nsPrefix + ":" + elementName;

            Iterator<Attribute> attrIter = rootElement.attributeIterator();
            if (attrIter != null) {
                Attribute attr;
                while (attrIter.hasNext()) {
                    attr = attrIter.next();
                    rootText += " " + attr.asXML();
                }
            }

            rootText += (" " + nsName + "\"" + nsURI + "\">" + "\n");
            writeTranslation(rootText);
        }

        List<IDMLNote> footnotes = new ArrayList<>();

        footnotes = visitElement(rootElement, false, false, false, footnotes);

        // Flushes whatever follows the last paragraph or external tag, so trailing tags reach the
        // merge output. The returned note list is not needed.
        handleParagraph(false, footnotes);

        if (!isConvertMode) {
            rootCloseText = "</" + nsPrefix + ":" + elementName + ">" + "\n";
            writeTranslation(rootCloseText);
        }
    }

    /**
     * Walks an element and its children. Each ParagraphStyleRange and each external tag
     * (HiddenText, Cell, Rectangle, Change and, when configured, Br) flushes the pending list
     * through handleParagraph before and after itself, so it splits paragraphs. The note list is
     * threaded through return values because convert mode creates new lists.
     */
    private List<IDMLNote> visitElement(Element element, boolean isParagraphMode,
                                        boolean isFootnoteMode, boolean isFootnoteSection,
                                        List<IDMLNote> notes) {
        boolean isRootElement = element.isRootElement();
        String elementName = element.getQName().getName();
        boolean isCloseTag = false;
        boolean hasFootnoteChild = false;
        String openTag;

        // Process Paragraph prefix
        if (isParagraphPrefix(elementName)) {
            // Flushes anything gathered before this paragraph, so each paragraph's tag list starts
            // clean.
            notes = handleParagraph(isFootnoteMode, notes);

            // Inside a Footnote, the nested paragraphs are collected as notes and written after
            // the host paragraph, not in place.
            if (isFootnoteSection) {
                isFootnoteMode = true;
            }

            initParagraph();
            isParagraphMode = true;
            // In merge mode the paragraph's opening tag goes straight to the output; its closing
            // tag is written once the children have been visited.
            if (!isConvertMode) {
                String attrTag = createAttributeTag(element);
                writeTranslation(attrTag);
            }
        }

        // Extract the begin tag of external tag
        if (isExternalTag(elementName)) {
            notes = handleParagraph(isFootnoteMode, notes);

            resetParagraph();
            if (!isConvertMode) {
                List<Element> childList = element.elements();
                // A leaf or hidden external element is copied whole, since its children are never
                // visited. Otherwise only the opening tag is written, and the closing tag follows
                // the children.
                if ((childList.size() == 0) || isHiddenText(element)) {
                    openTag = element.asXML();
                    writeTranslation(openTag);
                } else {
                    String attrTag = createAttributeTag(element);
                    writeTranslation(attrTag);
                }
            }
        }

        // Marks the rest of this branch as a footnote section, so paragraphs found inside it
        // switch to footnote mode.
        if (elementName.equalsIgnoreCase("Footnote")) {
            isFootnoteSection = true;
        }

        // Properties is kept as one standalone tag, including all of its children, which are not
        // walked.
        if (elementName.equalsIgnoreCase("Properties")) {
            openTag = element.asXML();
            openTag = replaceMarker(openTag);
            trackTranslatable(openTag, STANDALONE_TAG, isParagraphMode);
        } else if (elementName.equalsIgnoreCase("Content")) {
            String text = element.getText();

            // Extractable text is framed by the encoded Content markers, so
            // getTranslatableTextSegment can find it, and it is split at line and paragraph
            // separators.
            if (extractionSupport.isExtractable(text)) {
                trackTranslatable(CONTENT_OPEN_TAG, STANDALONE_TAG, isParagraphMode);

                if (internalMarkRules != null && internalMarkRules.size() > 0) {
                    parseInternalMark(text, internalMarkRules.get(0), 0, isParagraphMode);
                } else {
                    trackTranslatable(text, TRANSLATABLE_TEXT, isParagraphMode);
                }

                trackTranslatable(CONTENT_CLOSE_TAG, STANDALONE_TAG, isParagraphMode);
            } else {
                // Non-extractable text in merge mode uses literal Content tags, which the span
                // search does not match. It is therefore copied unchanged by
                // writeTranslatableSegments and never replaced.
                if (isConvertMode) {
                    trackTranslatable(CONTENT_OPEN_TAG, STANDALONE_TAG, isParagraphMode);
                    trackTranslatable(text, TRANSLATABLE_TEXT, isParagraphMode);
                    trackTranslatable(CONTENT_CLOSE_TAG, STANDALONE_TAG, isParagraphMode);
                } else {
                    trackTranslatable("<Content>", STANDALONE_TAG, isParagraphMode);
                    trackTranslatable(text, TRANSLATABLE_TEXT, isParagraphMode);
                    trackTranslatable("</Content>", STANDALONE_TAG, isParagraphMode);
                }
            }
        } else {
            if (!isRootElement) {
                // Paragraph and external tags are opened and closed by their own branches. Here
                // only merge mode notes that a close is due, for a non-leaf element that is not
                // hidden.
                if (isParagraphPrefix(elementName) || isExternalTag(elementName)) {
                    // Paragraph and external tags are closed when merging
                    List<Element> childList = element.elements();

                    if ((childList != null) && (childList.size() > 0) && !isHiddenText(element) && !isConvertMode) {
                        isCloseTag = true;
                    }
                } else {
                    List<Element> childList = element.elements();

                    // A leaf element becomes one standalone tag, escaped in convert mode. A parent
                    // gets an opening tag carrying its attributes, and isCloseTag makes sure the
                    // matching close is tracked after its children.
                    if ((childList == null) || (childList.size() == 0)) {
                        openTag = element.asXML();

                        openTag = replaceMarker(openTag);
                        trackTranslatable(openTag, STANDALONE_TAG, isParagraphMode);
                    } else {
                        isCloseTag = true;
                        String attrTag = createAttributeTag(element);

                        trackTranslatable(attrTag, OPEN_TAG, isParagraphMode);
                    }
                }
            }

            // Only paragraph ranges are searched for footnotes, so pending notes are written when
            // such a paragraph ends.
            if (elementName.equalsIgnoreCase("ParagraphStyleRange")) {
                hasFootnoteChild = findFootnoteElement(element);
            }

            // Hidden text, and deleted changes when deleted text is not extracted, are skipped, so
            // their content never reaches the XLIFF.
            if (!isHiddenText(element)) {
                List<Element> childList = element.elements();
                Iterator<Element> childIter = childList.iterator();
                while (childIter.hasNext()) {
                    Element childElement = childIter.next();

                    notes = visitElement(childElement, isParagraphMode,
                            isFootnoteMode, isFootnoteSection, notes);
                }
            }
        }

        // Extract the end tag of external tag
        if (isExternalTag(elementName)) {
            List<Element> cList = element.elements();

            // Flushes the text found inside the external element before its closing tag, so that
            // text forms its own paragraph.
            if (cList.size() > 0 && !isHiddenText(element)) {
                notes = handleParagraph(isFootnoteMode, notes);

                resetParagraph();
                if (isCloseTag && !isConvertMode) {
                    String closeTag = "</" + elementName + ">";
                    writeTranslation(closeTag);
                }
            }
        }

        // Process paragraph prefix
        if (isParagraphPrefix(elementName)) {
            notes = handleParagraph(isFootnoteMode, notes);
            resetParagraph();

            // In convert mode, notes collected inside this paragraph are added right after it, so
            // their skeleton entries follow the host entry.
            if (isConvertMode && hasFootnoteChild) {
                notes = writeFootnote(notes);

                isFootnoteMode = false;
                isFootnoteSection = false;
            }

            isParagraphMode = false;
            if (!isConvertMode) {
                String closeTag = "</" + elementName + ">";
                writeTranslation(closeTag);
            }
        }

        // Closes generic elements opened with an opening tag above, encoded in convert mode and
        // literal in merge mode.
        if (isCloseTag && !isParagraphPrefix(elementName)
                && !isExternalTag(elementName)) {
            String closeTag = "";

            if (isConvertMode) {
                closeTag = "&lt;/" + elementName + "&gt;";
            } else {
                closeTag = "</" + elementName + ">";
            }

            trackTranslatable(closeTag, CLOSE_TAG, isParagraphMode);
        }

        return notes;
    }

    /**
     * Convert mode keeps entries only inside paragraphs. Merge mode keeps everything, because the
     * whole story is rebuilt from the list. Unknown kinds are dropped.
     */
    private void trackTranslatable(String translatable, int type, boolean isParagraphMode) {
        boolean isKeep = false;
        if (isParagraphMode) {
            isKeep = true;
        } else if (!isConvertMode) {
            isKeep = true;
        }

        if (isKeep) {
            if ((type == OPEN_TAG) || (type == STANDALONE_TAG)) {
                translatableList.add(new IDMLTag(translatable, null, null, type));
            } else if (type == TRANSLATABLE_TEXT) {
                translatableList.add(new IDMLTag(null, translatable, null, type));
            } else if (type == CLOSE_TAG) {
                translatableList.add(new IDMLTag(null, null, translatable, type));
            }
        }
    }

    /**
     * Wraps tag text as a placeable of the unknown type, numbered by index. It is standalone when
     * so requested or when rid is -1; otherwise it is an open or close placeable whose reference
     * id pairs it with its partner.
     */
    private TypedPlaceable createPlaceable(String text, PlaceableClosingType pos, int index, int rid) {
        TypedPlaceable typedPlaceable = null;
        XliffPlaceableContentBuilder xPlaceableBuilder = new XliffPlaceableContentBuilder();
        xPlaceableBuilder.addText(text);
        PlaceableContentBuilder.PlaceableContent content = xPlaceableBuilder.getPlaceableContent();

        PlaceableTypeHolder type = PlaceableTypeHolder.createInstance(UNKNOWN_PLACEABLE_HOLDER_TYPE);
        Integer idx = new Integer(index);

        if (pos == PlaceableClosingType.STANDALONE || rid == -1) { // disable
            // pair
            typedPlaceable = new TypedPlaceable(PlaceableClosingType.STANDALONE, content, type, idx.toString());
        } else {
            // create typedplaceable whatever open or close tag
            typedPlaceable = new TypedPlaceable(pos, content, type, idx.toString());
            // only set RID on the typedPlaceable which is open or close tag
            Integer ridCt = new Integer(rid);
            typedPlaceable.setReferenceId(ridCt.toString());
        }

        return typedPlaceable;
    }

    /**
     * The space used as equivalent text lets a break count as white space in the segment text.
     */
    private TypedPlaceable createBreakPlaceable(PlaceableType placeableType, PlaceableClosingType closingType, String equivText,
                                                int index) {
        TypedPlaceable typedPlaceable = placeableType.createPlaceable(closingType, Integer.toString(index));
        typedPlaceable.setEquivText(equivText);
        return typedPlaceable;
    }

    private PlaceableClosingType getPlaceableClosingType(String tag, int tagType) {
        if (!isPlaceablePairEnabled) {
            return PlaceableClosingType.STANDALONE;
        }

        if (tagType == STANDALONE_TAG) {
            return PlaceableClosingType.STANDALONE;
        } else if (tagType == OPEN_TAG) {
            return PlaceableClosingType.OPEN;
        } else if (tagType == CLOSE_TAG) {
            return PlaceableClosingType.CLOSE;
        } else {
            return PlaceableClosingType.STANDALONE;
        }
    }

    /**
     * Description: handle paragraph per paraStyle tag
     */
    private List<IDMLNote> handleParagraph(boolean isFootnoteMode,
                                           List<IDMLNote> noteList) {
        // Convert mode returns the possibly extended note list. Merge mode writes the paragraph
        // out and returns null, because notes are read only in convert mode.
        if (isConvertMode) {
            return writeParagraph(isFootnoteMode, noteList);
        }
        retrieveParagraph(isFootnoteMode);

        return null;
    }

    /**
     * Description: Write paragraph
     */
    private List<IDMLNote> writeParagraph(boolean isFootnoteMode,
                                          List<IDMLNote> noteList) {
        // Lists without extractable text add nothing, so no skeleton entry exists for them, and
        // retrieveParagraph likewise consumes no id for them.
        if (isExtractableTranslatable(translatableList, 0, -1)) {
            if (isFootnoteMode) {
                // A footnote paragraph is held back as a note tied to the last added paragraph.
                // For example, after three paragraphs xParagraphCt is 3 and the note attaches to
                // index 2. The list is copied so the caller's list is unchanged.
                int beforeIdx = xParagraphCt;

                if (beforeIdx > 0)
                    beforeIdx--;
                IDMLNote note = new IDMLNote(translatableList, beforeIdx);

                List<IDMLNote> notes = new ArrayList<>(noteList);

                notes.add(note);

                return notes;
            }

            // A null span means no extractable Content pair was found, and the paragraph is
            // skipped.
            IDMLTranslatableSegment txSegment = getTranslatableSegment(translatableList);

            if (txSegment != null) {
                // Code for update placeable RID
                assignPlaceableRID(txSegment);

                // Only the tags and text inside the span reach the XLIFF. Entries outside it exist
                // only in merge mode, where they are copied around the translation.
                writeTranslatableToContentBuilder(translatableList, txSegment);
                XliffParagraph xParagraph = builder
                        .addParagraph(txContentBuilder
                                .getTranslatableContent());

                // Records the id for the skeleton, and counts the paragraph so footnote indexes
                // match skeleton positions.
                xSkeletonParagraphIds.add(xParagraph.getId());
                xParagraphCt++;

                return noteList;
            }
        }

        return noteList;
    }

    /**
     * Description: Write footnote
     */
    private List<IDMLNote> writeFootnote(List<IDMLNote> noteList) {
        // Adds each note as a paragraph and links it to its host's skeleton entry. For example,
        // host entry "p3" at index 2 with xParagraphCt 5 becomes "p3,5", and the note's id is
        // appended at index 5. A second note gives "p3,5,6".
        if ((noteList != null) && (noteList.size() > 0)) {
            int beforeIdx;

            for (int idx = 0; idx < noteList.size(); idx++) {
                IDMLNote note = noteList.get(idx);
                List<IDMLTag> txList = note.getTranslatableList();

                if (isExtractableTranslatable(txList, 0, -1)) {
                    IDMLTranslatableSegment txSegment = getTranslatableSegment(txList);
                    if (txSegment != null) {
                        // Code for update placeable RID
                        assignPlaceableRID(txSegment);

                        writeTranslatableToContentBuilder(txList, txSegment);
                        XliffParagraph xParagraph = builder
                                .addParagraph(txContentBuilder
                                        .getTranslatableContent());

                        beforeIdx = note.getBeforeParagraph();
                        String beforeId = xSkeletonParagraphIds.get(beforeIdx);
                        beforeId += ("," + xParagraphCt);
                        xSkeletonParagraphIds.set(beforeIdx, beforeId);
                        xSkeletonParagraphIds.add(xParagraph.getId());
                        xParagraphCt++;

                        txContentBuilder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
                    }
                }
            }

            // An empty list is returned so written notes are not written again by a later
            // paragraph.
            return new ArrayList<>();
        }

        return noteList;
    }

    /**
     * Merge counterpart of writeParagraph. It takes the next skeleton id, or a pending footnote
     * id, fetches that XLIFF paragraph and composes its holders into IDML text. It then writes
     * that text in place of the translatable span, with the untouched tags before and after it.
     */
    private void retrieveParagraph(boolean isFootnoteMode) {
        String paragraphId = null;
        int i;

        // If there is no translatable text, then don't requested from xliff
        if (!isExtractableTranslatable(translatableList, 0, -1)) {
            // Without extractable text, the tags are copied unchanged and no id is consumed,
            // matching extraction, which added no paragraph for them.
            writeTranslatableSegments(translatableList, 0, translatableList.size());
            return;
        }

        // Pending footnote indexes are served first. For example, after "a,5" has been split, the
        // next call finds "5", takes entry 5 and nulls both that slot and the pending index.
        if ((noteIdx != null) && (noteIdx.length > 0)) {
            // Fetch from idx/no-idx
            // Search for non null position

            for (i = 0; i < noteIdx.length && noteIdx[i] == null; i++) {
            }

            if (i < noteIdx.length) {
                int note = new Integer(noteIdx[i]);
                paragraphId = xParagraphIds.get(note);
                xParagraphIds.set(note, null);
                noteIdx[i] = null;
            } else {
                // The sequential cursor skips slots nulled when footnotes were consumed out of
                // order.
                paragraphId = xParagraphIds.get(xParagraphCt++);

                while (paragraphId == null) {
                    paragraphId = xParagraphIds.get(xParagraphCt++);
                }
            }
        } else {
            // Fetch from pidx
            paragraphId = xParagraphIds.get(xParagraphCt++);

            while (paragraphId == null) {
                paragraphId = xParagraphIds.get(xParagraphCt++);
            }
        }

        // Pre-process identifier
        i = 0;
        if ((noteIdx != null) && (noteIdx.length > 0)) {
            // Check if identifier is still to be destroyed
            for (; i < noteIdx.length && noteIdx[i] == null; i++) {
            }

            if (i < noteIdx.length) {
                // Do nothing
            } else {
                // All pending indexes are used, so the new entry is split: "a,5" yields id "a",
                // pending ["", "5"] with the first slot nulled.
                noteIdx = paragraphId.split(",");
                paragraphId = noteIdx[0];
                noteIdx[0] = null;
            }
        } else {
            noteIdx = paragraphId.split(",");
            paragraphId = noteIdx[0];
            noteIdx[0] = null;
        }

        // An XliffDocument takes precedence over the paragraph map.
        XliffParagraph xParagraph = (_doc != null) ? _doc.getParagraphById(paragraphId)
                : _paragraphs.get(paragraphId);

        String id = xParagraph.getId();
        // A paragraph changed after splitting is replaced by its updated version from Unmerge.
        if (_unmerge != null && _unmerge.isUpdated(id)) {
            xParagraph = _unmerge.getUpdatedParagraph(id);
        }

        // Preprocess phantom tags and ensure spaces before and after
        // front and end XLIFF placeables are never eliminated, keep
        // spacing as in the source segment
        xParagraph.updateFEWhitespace();

        // Keep phantoms where we already have isolated ones
        // in the original input document
        new PhantomTagConverter().unbreakIsolated(xParagraph);

        // First let's extract all text holders from all
        // segments into one list
        ArrayList<TextHolder> holders = new ArrayList<>();

        for (XliffSegment txlfSegment : xParagraph.getSegmentsIterator()) {

            // Preprocess each segment
            txlfSegment.unsimplify();
            // Preview mode first rebuilds the segment target with a link placeable, when the
            // callback supplies a URL.
            if (isPreviewMode) {
                insertHrefLinkTagToSegment(txlfSegment, segmentCounter);
            }

            AbstractXliffContent.TextHolderIterator textHolderIterator;
            if (txlfSegment.getTarget() != null) {
                textHolderIterator = txlfSegment.getTarget().getTextHolderIterator();
            } else {
                textHolderIterator = txlfSegment.getSource().getTextHolderIterator();
            }

            // In preview mode, one bookmark is placed before the first non-placeable holder of
            // each segment.
            boolean insertBookmark = isPreviewMode;

            while (textHolderIterator.hasNext()) {
                TextHolder holder = textHolderIterator.next();

                if (insertBookmark && !(holder instanceof TypedPlaceable)) {
                    holders.add(createPreviewBookmark(xParagraph.getId(), txlfSegment.getId()));
                    insertBookmark = false;
                }
                holders.add(holder);
            }
        }// for segment

        // Compose all holders into content text
        String targetText = composeContentText(holders);

        // Write the non-translatable parts around the translated content
        IDMLTranslatableSegment txSegment = getTranslatableSegment(translatableList);
        int txSId = -1;
        int txEId = -1;
        if (txSegment != null) {
            txSId = txSegment.getStartTxIdx();
            txEId = txSegment.getEndTxIdx();
        }

        // Entries before the span are written first, unless the span starts at 0. For example, in
        // seven entries with span 2 to 5, entries 0 and 1 come first, then the translation, then
        // entry 6.
        if (((txSId != -1) && (txSId != 0)) && (txEId != -1)) {
            writeTranslatableSegments(translatableList, 0, txSId);
        }

        writeTranslation(targetText);

        if ((txSId != -1) && (txEId != -1) && (txEId < (translatableList.size() - 1))) {
            writeTranslatableSegments(translatableList, txEId + 1, translatableList.size());
        }
    }

    /*
     * Description: Compose the xml file of IDML with tags in skeleton
     */
    private void writeTranslation(String text) {
        // Convert mode writes nothing. Empty strings are ignored.
        if (isConvertMode || StringUtils.isEmpty(text)) {
            return;
        }

        mergeBuffer.append(text);
    }

    /**
     * Bookmark Self and Name are both "S-" plus the paragraph id, "+" and the segment id. For
     * example, paragraph p3 and segment 2 give "S-p3+2". The destination element is emitted as
     * placeable text in the story.
     */
    private TypedPlaceable createPreviewBookmark(String paraId, String segmentId) {
        TypedPlaceable result = new TypedPlaceable(PlaceableClosingType.STANDALONE,
                PlaceableTypeHolder.createInstance("PREVIEWBOOKMARK"), "0");
        String bookmarkSelf = "S-" + paraId + "+" + segmentId;
        String bookmarkName = bookmarkSelf;
        globalBookmarks.put(bookmarkName, bookmarkSelf);
        XliffPlaceableContentBuilder builder = new XliffPlaceableContentBuilder();
        builder.addText("<HyperlinkTextDestination Self=\"" + bookmarkSelf
                + "\" Name=\"" + bookmarkName + "\"/>");
        result.setContent(builder.getPlaceableContent());
        return result;
    }

    /**
     * Each collected bookmark becomes a Bookmark child of the designmap root, with Self numbered
     * APBOOKMARK1, APBOOKMARK2 and so on, followed by a newline text node.
     */
    private void generateBookmarks(Document designmapDocument,
                                   LinkedHashMap<String, String> globalBookmarks) {
        Element root = designmapDocument.getRootElement();
        int i = 1;
        Set<String> names = globalBookmarks.keySet();
        for (String name : names) {
            String self = globalBookmarks.get(name);
            Element bookmark = root.addElement("Bookmark");
            bookmark.addAttribute("Self", "APBOOKMARK" + i++);
            bookmark.addAttribute("Name", name);
            bookmark.addAttribute("Destination", self);
            root.addText("\n");
        }
    }

    /**
     * Concatenates the text slots from sIdx up to, but not including, eIdx, and asks the
     * extraction support whether the result is extractable. An eIdx of -1 or past the end means
     * the end of the list. An empty or null list is not extractable.
     */
    private boolean isExtractableTranslatable(List<IDMLTag> translatableList, int sIdx, int eIdx) {
        if (translatableList != null && translatableList.size() > 0) {
            IDMLTag idmlTag;
            String text;
            String txText;
            StringBuffer sb = new StringBuffer();
            int tLen = translatableList.size();

            if (eIdx == -1 || eIdx > tLen)
                eIdx = tLen;

            for (int i = sIdx; i < eIdx; i++) {
                idmlTag = translatableList.get(i);
                text = idmlTag.getText();

                if (text != null) {
                    sb.append(text);
                }
            }
            txText = sb.toString();

            return extractionSupport.isExtractable(txText);
        }

        return false;
    }

    /**
     * Builds an opening tag from the local name and the escaped attribute values, without
     * children. For example, Cell with Name 0:1 gives "&lt;Cell Name="0:1"&gt;" in convert mode
     * and "<Cell Name="0:1">" in merge mode. A null element gives null.
     */
    private String createAttributeTag(Element element) {
        if (element != null) {
            StringBuffer attrText = new StringBuffer();
            String tagName = element.getName();
            Attribute attr;

            Iterator<Attribute> attrIter = element.attributeIterator();
            if (attrIter != null) {
                while (attrIter.hasNext()) {
                    attr = attrIter.next();
                    attrText.append(" ").append(attr.getName()).append("=\"");
                    attrText.append(XmlUtils.encodeXmlEntitiesFull(attr.getValue()))
                            .append("\"");
                }
            }

            if (isConvertMode) {
                return OPEN_MARKER + tagName + attrText + CLOSE_MARKER;
            } else {
                return DECODE_OPEN_MARKER +
                        tagName + attrText + DECODE_CLOSE_MARKER;
            }
        }

        return null;
    }

    /**
     * Description: Set Extration Rules
     */
    private void setExtractionRules() {
        // Set paragraph prefix rules
        paragraphPrefixRules = new ArrayList<>();
        // The rules are rebuilt on every run, so a change to the Br flag takes effect at the next
        // write or merge.
        paragraphPrefixRules.add("ParagraphStyleRange");
        // Set internal rules
        internalTagRules = new ArrayList<>();
        internalTagRules.add("Property");
        // Set external rules
        externalTagRules = new ArrayList<>();
        externalTagRules.add("HiddenText");
        externalTagRules.add("Cell"); // Table element
        externalTagRules.add("Rectangle");
        externalTagRules.add("Change");

        if (isExternalTagBr)
            externalTagRules.add("Br");

        // Set internal mark rules
        internalMarkRules = new ArrayList<>();
        // Applied in order by parseInternalMark: text is split at line separators first, and each
        // piece is then split at paragraph separators.
        internalMarkRules.add("\u2028"); // Line break
        internalMarkRules.add("\u2029"); // Paragraph break
    }

    /*
     * Description: Check if input string is paragraph prefix
     */
    private boolean isParagraphPrefix(String tag) {
        // Matches element names against the rule list, ignoring case; a null name never matches.
        String value = null;

        if (tag != null) {
            Iterator<String> iter = paragraphPrefixRules.iterator();

            while (iter.hasNext()) {
                value = iter.next();

                if (tag.equalsIgnoreCase(value)) {
                    return true;
                }
            }
        }

        return false;
    }

    /*
     * Description: Check if input string is Started as external tag
     */
    private boolean isExternalTag(String tag) {
        String value = null;

        if (tag != null) {
            Iterator<String> iter = externalTagRules.iterator();
            while (iter.hasNext()) {
                value = iter.next();

                if (tag.equalsIgnoreCase(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Splits text by the internal mark rules and tracks the parts.
     *
     * @param text   (text that needs to be extracted)
     * @param marker (marker used to split the sub segment) parseInternalMark
     * @param index  - index number of the mark rule of list
     * @param mode   - whether the text belongs to a paragraph
     */
    private void parseInternalMark(String text, String marker, int index, boolean mode) {
        Pattern token;
        Matcher matcher;
        int pos = 0;
        int sIdx;
        int eIdx;
        int len;
        String subText = "";

        token = Pattern.compile(marker);
        matcher = token.matcher(text);
        len = internalMarkRules.size();
        sIdx = eIdx = 0;

        while (matcher.find(pos)) {
            sIdx = matcher.start();
            eIdx = matcher.end();

            if (sIdx == pos) {
                trackTranslatable(matcher.group(), STANDALONE_TAG, mode);
            } else {
                subText = text.substring(pos, sIdx);

                if ((index + 1) < len) {
                    parseInternalMark(subText, internalMarkRules.get(index + 1),
                            index + 1, mode);
                } else {
                    trackTranslatable(subText, TRANSLATABLE_TEXT, mode);
                }

                trackTranslatable(matcher.group(), STANDALONE_TAG, mode);
            }

            pos = eIdx;
        }

        subText = text.substring(pos);
        if ((subText != null) && !StringUtils.isBlank(subText)) {
            if ((index + 1) < len) {
                parseInternalMark(subText, internalMarkRules.get(index + 1),
                        index + 1, mode);
            } else {
                trackTranslatable(subText, TRANSLATABLE_TEXT, mode);
            }
        }
    }

    /**
     * Escapes a serialized element in convert mode, so it can sit inside a placeable. For example,
     * "<Br/>" becomes "&lt;Br/&gt;", which writeTranslatableToContentBuilder recognizes as a line
     * break.
     */
    private String replaceMarker(String text) {
        if (!isConvertMode || !StringUtils.isNotEmpty(text)) {
            return text;
        }

        // Escaping applies in convert mode only; & must be escaped first, or the &lt; and &gt;
        // added next would turn into &amp;lt; and &amp;gt;.
        text = text.replaceAll("&", "&amp;");
        text = text.replaceAll(DECODE_OPEN_MARKER, "&lt;");
        text = text.replaceAll(DECODE_CLOSE_MARKER, "&gt;");

        return text;
    }

    /**
     * Needed when merging from a paragraph map, since no skeleton is read in that case. Entries
     * follow the skeleton format, such as "a,5".
     */
    public void setParagraphIds(List<String> ids) {
        this.xParagraphIds = ids;
    }

    /*
     * Description: validate input
     */
    private void validateInput() {
        if (_filename != null && new File(_filename).exists()) {
            return;
        }

        speak("Extraction error: no input specified.");
        throw new RuntimeException(Messages.getString("IDMLFilter.0"));
    }

    /*
     * Description: validate aligner input
     */
    private void validateAlignerInput() {
        if (_doc == null && _paragraphs == null) {
            speak("Merge error: no XliffDocument or XliffPagraphs specified.");
            throw new RuntimeException("merger: no XliffDocument or XliffParagraph map specified");
        }
    }

    /**
     * Description: send message
     */
    private void speak(String message) {
        // Exceptions from the listener are swallowed, so reporting cannot interrupt processing.
        if (listener != null) {
            try {
                listener.listen(0, 0, message);
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Description: check if element is footnote or contain footnote
     */
    private boolean findFootnoteElement(Element element) {
        // Depth-first search that returns true as soon as the element itself or any descendant is
        // named Footnote, ignoring case.
        List<Element> eleChildList;
        Element eleChild;
        boolean found = false;

        if (element != null) {
            if ("Footnote".equalsIgnoreCase(element.getQName().getName())) {
                return true;
            }

            eleChildList = element.elements();
            Iterator<Element> eleIter = eleChildList.iterator();
            while (eleIter.hasNext()) {
                eleChild = eleIter.next();

                found = findFootnoteElement(eleChild);

                if (found) {
                    return found;
                }
            }
        }

        return found;
    }

    public void warn(String message) {
        if (warningListener != null) {
            try {
                warningListener.listen(0, 0, message);
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Must be set to false before writeTranslatedDocument. Only then do tags reach the merge
     * buffer and the paragraphs get replaced.
     */
    public void setConvertMode(boolean flag) {
        this.isConvertMode = flag;
    }

    /*
     * Description: Set preview mode
     */
    public void setPreviewMode(boolean flag) {
        this.isPreviewMode = flag;
    }

    /**
     * Remove the kerning/tracking attribute from Story.
     */
    private Document removeKerning(Document xmlDoc) {
        // Strips tracking, kerning and miter attributes and properties from each direct character
        // range of every paragraph range, drops Properties left empty, then merges neighbouring
        // ranges that have become equal.
        List<Element> paraRanges = (List<Element>) (List<?>) xmlDoc.selectNodes("//ParagraphStyleRange");
        for (int i = 0, max = paraRanges.size(); i < max; i++) {
            Element paraRange = paraRanges.get(i);
            List<Element> charRanges = paraRange.elements("CharacterStyleRange");
            for (int j = 0, maxj = charRanges.size(); j < maxj; j++) {
                Element charRange = charRanges.get(j);
                // In dom4j, adding an attribute with a null value removes that attribute.
                charRange.addAttribute("Tracking", null);
                charRange.addAttribute("KerningMethod", null);
                charRange.addAttribute("KerningValue", null);
                charRange.addAttribute("MiterLimit", null);

                Element properties = charRange.element("Properties");
                if (properties != null) {
                    this.removeElementWithWhitespace(properties.element("Tracking"));
                    this.removeElementWithWhitespace(properties.element("KerningMethod"));
                    this.removeElementWithWhitespace(properties.element("KerningValue"));
                    this.removeElementWithWhitespace(properties.element("MiterLimit"));

                    if (properties.elements().size() == 0) {
                        this.removeElementWithWhitespace(properties);
                        properties = null;
                    }
                }
            }

            mergeCSRs(paraRange);
        } // Loop paraRanges

        return xmlDoc;
    }

    /**
     * Also removes a whitespace-only text node just before the element, so no empty indentation
     * remains where it stood.
     */
    private void removeElementWithWhitespace(Element elem) {
        int index;

        if (elem == null) {
            return;
        }

        index = elem.getParent().indexOf(elem) - 1;
        if (index >= 0) {
            Node ws = elem.getParent().content().get(index);

            // White space text node
            if (ws.getNodeType() == Node.TEXT_NODE && StringUtils.isBlank(ws.getText())) {
                ws.detach();
            }
        }

        elem.detach();
    }

    /**
     * Merge CSRs having the same attributes and properties into the previous CSR
     *
     * @param paraRange
     */
    @SuppressWarnings("unchecked")
    private void mergeCSRs(Element paraRange) {
        // Folds a character range into the previous one when both have equal attributes and equal
        // Properties. Its children move over, and Content is joined when both sides have Content
        // at the seam. The previous range stays the target, so a run of equal ranges collapses
        // into the first.
        Element prevElement = null;
        for (Element paraElement : paraRange.elements()) {
            if (prevElement == null) {
                prevElement = paraElement;
                continue;
            }

            if (!paraElement.getName().equals("CharacterStyleRange")
                    || !prevElement.getName().equals("CharacterStyleRange")) {
                prevElement = paraElement;
                continue;
            }

            if (!haveEqualAttributes(prevElement, paraElement) || !haveEqualProperties(prevElement, paraElement)) {
                prevElement = paraElement;
                continue;
            }

            paraElement.remove(paraElement.element("Properties"));
            for (Element elem : paraElement.elements()) {
                paraElement.remove(elem);

                if (elem.getName().equals("Content") && prevElement.element("Content") != null &&
                        prevElement.elements().get(prevElement.elements().size() - 1).getName().equals("Content")) {
                    Element lastContent = prevElement.elements().get(prevElement.elements().size() - 1);
                    // Joins text across the seam. For example, Content "Hel" followed by Content
                    // "lo" becomes one Content "Hello".
                    lastContent.appendContent(elem);
                } else {
                    prevElement.add(elem);
                }
            }

            removeElementWithWhitespace(paraElement);
        } // Loop paraElement
    }

    /**
     * Compares attribute names and values as maps, so attribute order does not matter.
     */
    private boolean haveEqualAttributes(Element first, Element second) {
        HashMap<String, String> firstMap = new HashMap<>();
        HashMap<String, String> secondMap = new HashMap<>();

        for (Attribute item : first.attributes()) {
            firstMap.put(item.getName(), item.getValue());
        }
        for (Attribute item : second.attributes()) {
            secondMap.put(item.getName(), item.getValue());
        }

        return firstMap.equals(secondMap);
    }

    /**
     * Two ranges without Properties are equal. If only one range has Properties they differ;
     * otherwise dom4j's NodeComparator compares the two trees.
     */
    private boolean haveEqualProperties(final Element first, final Element second) {
        Element firstProperty = first.element("Properties");
        Element secondProperty = second.element("Properties");

        if (firstProperty == null && secondProperty == null) {
            return true;
        } else if (firstProperty != null && secondProperty != null) {
            int stringEquals;

            NodeComparator comparator = new NodeComparator();
            stringEquals = comparator.compare(firstProperty, secondProperty);

            return stringEquals == 0;
        }

        return false;
    }

    /**
     * Collects the Self ids of top-level layers whose Visible attribute is exactly "false".
     */
    private void collectHiddenLayers(Document designMapDoc, List<String> layers) {
        Element layer;
        List<Element> hiddenLayers = (List<Element>) (List<?>) designMapDoc.selectNodes("/Document/Layer[@Visible='false']");

        int max = hiddenLayers.size();
        for (int i = 0; i < max; i++) {
            layer = hiddenLayers.get(i);
            layers.add(layer.attributeValue("Self"));
        }
    }

    /**
     * Collects the Self ids of top-level layers whose Locked attribute is exactly "true".
     */
    private void collectLockedLayers(Document designMapDoc, List<String> layers) {
        Element layer;
        List<Element> lockedLayers = (List<Element>) (List<?>) designMapDoc.selectNodes("/Document/Layer[@Locked='true']");

        int max = lockedLayers.size();
        for (int i = 0; i < max; i++) {
            layer = lockedLayers.get(i);
            layers.add(layer.attributeValue("Self"));
        }
    }

    /**
     * Any AppliedTOCStyle value other than "n" lists the story, including a missing attribute.
     */
    private void collectTOCStories(Document storyDoc, List<String> tocStoryList) {
        Element story = storyDoc.getRootElement().element("Story");
        String tocStyle = story.attributeValue("AppliedTOCStyle");
        if (!"n".equals(tocStyle)) {
            tocStoryList.add(story.attributeValue("Self"));
        }
    }

    /**
     * Description: When merging XLIFF to IDML, IDML must be fed
     * with paragraphs in the same order paragraphs appear in
     * the idml.zip - this order matches the order of XliffParagraphs
     * in the original (if unmodified) XLIFF document from which we're merging
     *
     * So we have to set paragraphs with the same paraggphs IDs
     * we had in the original XLIFF
     *
     * In merge phase skeleton has paragraph Ids, so we directly
     * set po paragraphIds
     */
    private void setParagraphIdsFromSkeleton() {
        String skeleton = null;

        // With a paragraph map there is no document skeleton; ids come from setParagraphIds
        if (_doc == null) {
            return;
        }

        try {
            skeleton = XliffUtils.getSkeleton(_doc);
        } catch (IOException ex) {
            throw new RuntimeException("cannot merge without skeleton");
        }

        // Get paragraphIds from skeleton data
        ArrayList<String> ids = new ArrayList<>();

        Matcher matcher = re_skeletonPids.matcher(skeleton);
        String pid;

        for (int pos = 0; matcher.find(pos); pos = matcher.end()) {
            pid = matcher.group(1);
            ids.add(pid);
        }

        setParagraphIds(ids);
    }

    public void setFontMapFile(String fontfile) {
        this.fontMapFilename = fontfile;
    }

    /**
     * For every AppliedFont in Styles.xml, finds the enclosing paragraph or character style. It
     * sets the font to the target family when that font uses the source writing script and neither
     * the font nor the style is excluded.
     */
    private void replaceStylesAppliedFont(Document xmlDoc) {
        Element styleElement;
        List<Element> appliedFontList = (List<Element>) (List<?>) xmlDoc.selectNodes("//AppliedFont");

        int max = appliedFontList.size();
        for (int i = 0; i < max; i++) {
            Element element = appliedFontList.get(i);
            String appliedFont = element.getTextTrim();

            String styleSelf = null;
            styleElement = getStyleElement(element);
            if (styleElement != null)
                styleSelf = styleElement.attributeValue("Self");

            if (this.isFontReplaceable(appliedFont, styleSelf))
                element.setText(targetLocaleDefaultFontFamilyName);
        }
    }

    /**
     * Assigns each locale the writing-script code of the first branch it matches. Replacement is
     * needed when the codes differ: en to ja gives 0 and 1, so true. A locale that matches no
     * branch keeps the earlier value.
     */
    private boolean isProcessFontmapping(Locale srcLocale, Locale trgLocale) {
        if (srcLocale.isWesternLocale()) {
            sourceLocaleWritingScript = 0;
        } else if (srcLocale.isJapanese()) {
            sourceLocaleWritingScript = 1;
        } else if (srcLocale.isChineseTraditional()) {
            sourceLocaleWritingScript = 25;
        } else if (srcLocale.isChinese() || srcLocale.isChineseSimplified()) {
            sourceLocaleWritingScript = 2;
        } else if (srcLocale.isKorean()) {
            sourceLocaleWritingScript = 3;
        } else if (srcLocale.isArabic()) {
            sourceLocaleWritingScript = 4;
        } else if (srcLocale.isHebrew()) {
            sourceLocaleWritingScript = 5;
        } else if (srcLocale.isThai()) {
            sourceLocaleWritingScript = 21;
        }

        if (trgLocale.isWesternLocale()) {
            targetLocaleWritingScript = 0;
        } else if (trgLocale.isJapanese()) {
            targetLocaleWritingScript = 1;
        } else if (trgLocale.isChineseTraditional()) {
            targetLocaleWritingScript = 25;
        } else if (trgLocale.isChinese() || trgLocale.isChineseSimplified()) {
            targetLocaleWritingScript = 2;
        } else if (trgLocale.isKorean()) {
            targetLocaleWritingScript = 3;
        } else if (trgLocale.isArabic()) {
            targetLocaleWritingScript = 4;
        } else if (trgLocale.isHebrew()) {
            targetLocaleWritingScript = 5;
        } else if (trgLocale.isThai()) {
            targetLocaleWritingScript = 21;
        }

        if (sourceLocaleWritingScript != targetLocaleWritingScript) {
            return true;
        } else {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private void populateTargetLocaleDefaultFontFamily(Locale targetLocale) {
        List<Element> familyList;
        SAXReader saxReader;
        Document xmlDoc;
        InputStream in = null;
        String fontLanguage = null;
        Attribute nameAttr;
        Attribute localeAttr;

        targetLocaleDefaultFontFamilyName = null;
        try {
            String languageGroup = "WESTERN";
            if (targetLocale.isArabic()) {
                languageGroup = "ARABIC";
            } else if (targetLocale.isHebrew()) {
                languageGroup = "HEBREW";
            } else if (targetLocale.isThai()) {
                languageGroup = "THAI";
            } else if (targetLocale.isJapanese()) {
                languageGroup = "JAPANESE";
            } else if (targetLocale.isKorean()) {
                languageGroup = "KOREAN";
            } else if (targetLocale.isChineseTraditional()) {
                languageGroup = "TRADITIONALCHINESE";
            } else if (targetLocale.isChinese() || targetLocale.isChineseSimplified()) {
                languageGroup = "SIMPLIFIEDCHINESE";
            }

            saxReader = new SAXReader();
            // Do not resolve external entities of the font mapping file
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // An explicit mapping file takes precedence over the copy bundled on the classpath.
            if (StringUtils.isNotBlank(this.fontMapFilename)) {
                in = new FileInputStream(this.fontMapFilename);
            } else {
                in = getClass().getResourceAsStream("/properties/idml/fontmapping.xml");
            }

            xmlDoc = saxReader.read(in);

            familyList = (List<Element>) (List<?>) xmlDoc.selectNodes("//FontFamily");
            for (int i = 0, max = familyList.size(); i < max; i++) {
                Element element = familyList.get(i);

                localeAttr = element.attribute("locale");
                if (localeAttr != null) {
                    fontLanguage = localeAttr.getText();
                }

                if (languageGroup.equals(fontLanguage)) {
                    nameAttr = element.attribute("Name");
                    if (nameAttr != null) {
                        targetLocaleDefaultFontFamilyName = nameAttr.getText();
                        element.remove(localeAttr);
                        this.targetLocaleDefaultFontFamilyElement = element;
                        break;
                    }
                }
            }

            // The exclusion lists are rebuilt from the same mapping document on each merge.
            populateSymbolFonts(xmlDoc);
            populateUnmappableStyles(xmlDoc);
        } catch (DocumentException e) {
            throw new RuntimeException(e);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Does nothing when Fonts.xml already has a family with the target name. Otherwise the chosen
     * mapping element is detached and appended to the Fonts.xml root, as long as one was found.
     */
    private void updateFontsTargetFontFamily(Document fontsDocument) {
        List<Element> fontList = (List<Element>) (List<?>) fontsDocument.selectNodes("//FontFamily");

        int max = fontList.size();
        for (int i = 0; i < max; i++) {
            String fontName;
            Element element = fontList.get(i);

            fontName = element.attributeValue("Name");

            if (StringUtils.isNotBlank(fontName) && fontName.equals(targetLocaleDefaultFontFamilyName)) {
                return;
            }
        }

        // Adds targetLocaleDefaultFontFamilyElement to the fonts document
        if (targetLocaleDefaultFontFamilyElement != null) {
            Node targetLocalDefautFontFamilyNode = targetLocaleDefaultFontFamilyElement.detach();
            fontsDocument.getRootElement().add(targetLocalDefautFontFamilyNode);
        }
    }

    @SuppressWarnings("unchecked")
    private int getFontWritingScript(String appliedFont) {
        int writingScript = 0;
        Attribute attr = null;
        String name = null;

        try {
            List<Element> fontList = (List<Element>) (List<?>) fontsDocument.selectNodes("//FontFamily");
            Iterator<Element> eIter = fontList.iterator();
            while (eIter.hasNext()) {
                Element element = eIter.next();
                attr = element.attribute("Name");
                if (attr != null) {
                    name = attr.getText();
                    if (name.equals(appliedFont)) {
                        Iterator<Element> fontIter = element.elements().iterator();
                        while (fontIter.hasNext()) {
                            Element fontElement = fontIter.next();

                            attr = fontElement.attribute("WritingScript");
                            if (attr != null) {
                                writingScript = new Integer(attr.getText()).intValue();
                                return writingScript;
                            }
                        }

                        // if Self value not matched with the applied font ,check
                        // for next font family
                    } else {
                        attr = element.attribute("Self");

                        if (attr != null) {
                            name = attr.getText();
                            if (name.equals(appliedFont)) {
                                Iterator<Element> fontIter = element.elements().iterator();
                                while (fontIter.hasNext()) {
                                    Element fontElement = fontIter.next();

                                    attr = fontElement.attribute("WritingScript");
                                    if (attr != null) {
                                        writingScript = new Integer(attr.getText()).intValue();
                                        return writingScript;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            fontList = (List<Element>) (List<?>) fontsDocument.selectNodes("//Font");
            eIter = fontList.iterator();
            while (eIter.hasNext()) {
                Element element = eIter.next();

                attr = element.attribute("Name");
                if (attr != null) {
                    name = attr.getText();
                    if (name.equals(appliedFont)) {
                        attr = element.attribute("WritingScript");
                        if (attr != null) {
                            writingScript = new Integer(attr.getText()).intValue();
                            return writingScript;
                        }
                    } else {
                        attr = element.attribute("Self");

                        if (attr != null) {
                            name = attr.getText();
                            if (name.equals(appliedFont)) {
                                attr = element.attribute("WritingScript");
                                if (attr != null) {
                                    writingScript = new Integer(attr.getText()).intValue();
                                    return writingScript;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        return writingScript;
    }

    /**
     * In each story, an AppliedFont is judged by the style of its nearest enclosing character or
     * paragraph range.
     */
    private void replaceStoryAppliedFont(Document storyDoc) {
        if (!isProcessFontmapping) {
            return;
        }

        List<Element> appliedFontList = (List<Element>) (List<?>) storyDoc.selectNodes("//AppliedFont");
        int max = appliedFontList.size();
        for (int i = 0; i < max; i++) {
            Element element = appliedFontList.get(i);
            String appliedFont = element.getTextTrim();

            String style = this.getStoryStyleName(element);
            if (this.isFontReplaceable(appliedFont, style)) {
                element.setText(targetLocaleDefaultFontFamilyName);
            }
        }
    }

    /**
     * Runs only when the direction changes between source and target. It flips ParagraphDirection
     * and mirrors left and right alignment and justification on every ParagraphStyle. Other
     * justification values are left as they are.
     */
    private void setStylesRtl(Document storyDoc, Locale sourceLocale, Locale targetLocale) {
        Element root;
        List<Element> styles;
        Element style;

        if (targetLocale == null) {
            return;
        }

        root = storyDoc.getRootElement();

        if ((targetLocale.isRTL() && !sourceLocale.isRTL())
                || (sourceLocale.isRTL() && !targetLocale.isRTL())) {
            styles = (List<Element>) (List<?>) root.selectNodes("//ParagraphStyle");
            int max = styles.size();

            for (int i = 0; i < max; i++) {
                style = styles.get(i);

                if ("LeftToRightDirection".equals(style.attributeValue("ParagraphDirection"))) {
                    style.addAttribute("ParagraphDirection", "RightToLeftDirection");
                } else if ("RightToLeftDirection".equals(style.attributeValue("ParagraphDirection"))) {
                    style.addAttribute("ParagraphDirection", "LeftToRightDirection");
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
            }
        }
    }

    /**
     * On every merge, sets StoryDirection from the target alone. A missing StoryPreference is
     * created as the first child of Story.
     */
    private void setStoryRtl(Document storyDoc, Locale sourceLocale, Locale targetLocale) {
        Element root;
        Element story;
        Element prefs;

        if (targetLocale == null) {
            return;
        }

        root = storyDoc.getRootElement();

        if (targetLocale.isRTL()) {
            story = root.element("Story");
            prefs = story.element("StoryPreference");
            if (prefs == null) {
                prefs = DocumentFactory.getInstance().createElement("StoryPreference");
                story.content().add(0, prefs);
            }

            prefs.addAttribute("StoryDirection", "RightToLeftDirection");
        } else {
            story = root.element("Story");
            prefs = story.element("StoryPreference");

            if (prefs == null) {
                prefs = DocumentFactory.getInstance().createElement("StoryPreference");
                story.content().add(0, prefs);
            }

            prefs.addAttribute("StoryDirection", "LeftToRightDirection");
        }
    }

    /**
     * Same direction and alignment flip as for styles, applied to each ParagraphStyleRange in the
     * story.
     */
    private void setParagraphRtl(Document storyDoc, Locale sourceLocale, Locale targetLocale) {
        Element root;
        List<Element> paras;
        Element para;

        if (targetLocale == null) {
            return;
        }

        root = storyDoc.getRootElement();

        if ((targetLocale.isRTL() && !sourceLocale.isRTL())
                || (sourceLocale.isRTL() && !targetLocale.isRTL())) {
            paras = (List<Element>) (List<?>) root.selectNodes("//ParagraphStyleRange");
            int max = paras.size();
            for (int i = 0; i < max; i++) {
                para = paras.get(i);

                if ("LeftToRightDirection".equals(para.attributeValue("ParagraphDirection"))) {
                    para.addAttribute("ParagraphDirection", "RightToLeftDirection");
                } else if ("RightToLeftDirection".equals(para.attributeValue("ParagraphDirection"))) {
                    para.addAttribute("ParagraphDirection", "LeftToRightDirection");
                }

                if ("LeftAlign".equals(para.attributeValue("Justification"))) {
                    para.addAttribute("Justification", "RightAlign");
                } else if ("LeftJustified".equals(para.attributeValue("Justification"))) {
                    para.addAttribute("Justification", "RightJustified");
                } else if ("RightAlign".equals(para.attributeValue("Justification"))) {
                    para.addAttribute("Justification", "LeftAlign");
                } else if ("RightJustified".equals(para.attributeValue("Justification"))) {
                    para.addAttribute("Justification", "LeftJustified");
                }
            }
        }
    }

    /**
     * Returns the applied style of the nearest enclosing character or paragraph range. A character
     * range without AppliedCharacterStyle gives null, without looking further up.
     */
    private String getStoryStyleName(Element element) {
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
     * Walks up to the nearest ParagraphStyle or CharacterStyle and returns null when none encloses
     * the element.
     */
    private Element getStyleElement(Element element) {
        String elementName = null;

        if (element != null) {
            elementName = element.getQName().getName();

            if (elementName.equals("ParagraphStyle") || elementName.equals("CharacterStyle")) {
                return element;
            } else {
                return getStyleElement(element.getParent());
            }
        }

        return element;
    }

    /**
     * Symbol fonts and unmappable styles are never replaced. Any other font is replaced only when
     * its writing script equals the source code.
     */
    private boolean isFontReplaceable(String font, String style) {
        int writingScript;

        if (symbolFonts.contains(font)) {
            return false;
        }

        if (unmappableStyles.contains(style)) {
            return false;
        }

        writingScript = getFontWritingScript(font);

        if (writingScript == sourceLocaleWritingScript) {
            return true;
        }

        return false;
    }

    @SuppressWarnings("unchecked")
    private void populateSymbolFonts(Document fontmapDoc) {
        symbolFonts = new ArrayList<>();

        List<Element> fontList = (List<Element>) (List<?>) fontmapDoc.selectNodes("//symbol-font");

        for (Element element : fontList) {
            symbolFonts.add(element.getTextTrim());
        }
    }

    @SuppressWarnings("unchecked")
    private void populateUnmappableStyles(Document fontmapDoc) {
        unmappableStyles = new ArrayList<>();
        List<Element> unmappableStyleList = (List<Element>) (List<?>) fontmapDoc.selectNodes("//unmappable-style");

        for (Element element : unmappableStyleList) {
            unmappableStyles.add(element.getTextTrim());
        }
    }

    private String composeContentText(ArrayList<TextHolder> holders) {
        StringBuffer result = new StringBuffer();
        MutableBoolean inText = new MutableBoolean(false);

        for (int i = 0, max = holders.size(); i < max; i++) {
            TextHolder holder = holders.get(i);
            composeContentText(result, holder, inText);
        }// for holders

        if (inText.isTrue()) {
            result.append("</Content>\n");
            inText.setValue(false);
        }

        return result.toString();
    }

    /*
     * Description: Compose content text
     */
    private void composeContentText(StringBuffer result, TextHolder holder, MutableBoolean inText) {
        if (holder instanceof TypedPlaceable) {
            // It's a placeable
            if (holder instanceof BreakPlaceable) {
                PlaceableTypeHolder tag = ((BreakPlaceable) holder).getType();
                if (tag.getType().equals("lb")) {
                    if (inText.isTrue()) {
                        result.append("</Content>" + "\n");
                        inText.setValue(false);
                    }

                    result.append("<Br/>" + "\n");
                } else if (tag.getType().equals("x-linefeed")) {
                    if (inText.isFalse()) {
                        result.append("<Content>");
                        inText.setValue(true);
                    }

                    result.append("\u2028");
                } else if (tag.getType().equals("pb")) {
                    if (inText.isFalse()) {
                        result.append("<Content>");
                        inText.setValue(true);
                    }

                    result.append("\u2029");
                }
            } else {
                if (inText.isTrue()) {
                    result.append("</Content>" + "\n");
                    inText.setValue(false);
                }

                //
                // In xliff the placeable content is xml-encoded
                // again so are surrounding tags when merging back
                // so we lose one level of encoding here to
                // get one encoding level later when merging
                //
                // Example
                // A. Initially in aligner we get tag content
                // <char style="Intense%20Emphasis">All</char>
                // B. Decoding once
                // <char style="Intense Emphasis">All</char>
                // C. Writing to IDML
                // <CharacterStyleRange AppliedCharacterStyle="Intense%2520Emphasis">All</CharacterStyleRange>
                String tagText = holder.getText();
                tagText = XmlUtils.decodeXmlEntities(tagText);
                result.append(tagText);
                result.append("\n");
            }
        } else {
            // It's normal text
            if (inText.isFalse()) {
                result.append("<Content>");
                inText.setValue(true);
            }

            String text = holder.getText();
            // Plain text is escaped once more, because it is written into XML that is parsed again
            // afterwards.
            text = XmlUtils.encodeXmlEntities(text);
            result.append(text);
        }
    }

    // Description: Assign placeable RID into translatableList
    private void assignPlaceableRID(IDMLTranslatableSegment txSegment) {
        // First pairs open and close tags inside the span with a stack. Then, over the whole list,
        // it gives each paired open tag the next counter value and copies it to its close. For
        // example, open A, open B, close, close give A n+1 and B n+2; the first close gets n+2 and
        // the second n+1.
        if (txSegment == null || translatableList == null) {
            return;
        }

        IDMLTag idmlTag;
        IDMLTag pairedTag;
        List<IDMLTag> openTagList = new ArrayList<>();
        int txSIdx = txSegment.getStartTxIdx();
        int txEIdx = txSegment.getEndTxIdx();
        int tLen = translatableList.size();

        if (txSIdx == -1 || txEIdx > tLen) {
            return;
        }

        if (txEIdx == -1) {
            txEIdx = tLen;
        }

        // Check for paired tag
        for (int tIdx = txSIdx; tIdx < txEIdx; tIdx++) {
            idmlTag = translatableList.get(tIdx);
            pairedTag = null;
            int otLen, tagType = idmlTag.getType();

            if (tagType == OPEN_TAG) {
                openTagList.add(idmlTag);
            } else if (tagType == CLOSE_TAG) {
                otLen = openTagList.size();
                if (otLen > 0) {
                    pairedTag = openTagList.remove(otLen - 1);
                    pairedTag.setRidPair(true);
                    idmlTag.setRidPair(true);
                }
            }
        }

        // Assign RID
        openTagList = new ArrayList<>();
        for (int tIdx = 0; tIdx < tLen; tIdx++) {
            idmlTag = translatableList.get(tIdx);
            pairedTag = null;
            int otLen;

            if (idmlTag.isRidPair()) {
                if (idmlTag.getType() == OPEN_TAG) {
                    idmlTag.setRidPairCt(++placeableRidCt);
                    openTagList.add(idmlTag);
                } else if (idmlTag.getType() == CLOSE_TAG) {
                    otLen = openTagList.size();
                    if (otLen > 0) {
                        pairedTag = openTagList.remove(otLen - 1);
                        idmlTag.setRidPairCt(pairedTag.getRidPairCt());
                    }
                }
            }
        }
    }

    // Description: get translatable segment
    // Note: When footnote is detected, stop forward looping
    // and suspend and wait until fetching work done
    // (footnote processing ends at &lt;/Content&gt;)
    private IDMLTranslatableSegment getTranslatableSegment(
            List<IDMLTag> translatableList) {
        // Joins all extractable Content spans into one range from the first start to the last end.
        // Unextractable pairs in between are included. For example, pairs at 1 to 3 and 9 to 11,
        // with an unextractable pair at 5 to 7, give 1 to 11. A Footnote tag counts as a one-entry
        // span.
        IDMLTranslatableSegment txSegment = null;

        if (translatableList != null) {
            int txIdx;
            int txSIdx = -1;
            int txEIdx = -1;
            int txLen = translatableList.size();

            for (txIdx = 0; txIdx <= (txLen - 1); txIdx = txEIdx + 1) {
                txSegment = getTranslatableTextSegment(translatableList, txIdx);
                if (txSegment == null) {
                    break;
                }

                if (txSIdx == -1) {
                    txSIdx = txSegment.getStartTxIdx();
                }

                txEIdx = txSegment.getEndTxIdx();
            }

            if (txSIdx == -1) {
                return null;
            }

            txSegment = new IDMLTranslatableSegment(txSIdx, txEIdx);
            return txSegment;
        }

        return txSegment;
    }

    /**
     * Scans from idx for an encoded Content open and close pair whose text is extractable,
     * resetting after each pair that is not. A Footnote opening tag, encoded or literal, returns a
     * span of just that entry.
     */
    private IDMLTranslatableSegment getTranslatableTextSegment(
            List<IDMLTag> translatableList, int idx) {
        if (translatableList != null) {
            IDMLTag idmlTag;
            int sIdx = -1;
            int eIdx = -1;
            int max = translatableList.size();

            for (int i = idx; i < max; i++) {
                idmlTag = translatableList.get(i);
                if ((idmlTag.getType() == STANDALONE_TAG) || (idmlTag.getType() == OPEN_TAG)) {
                    if (idmlTag.getOpenTag().equals(FOOTNOTE_OPEN_TAG)
                            || idmlTag.getOpenTag().equals("<Footnote>")) {
                        return new IDMLTranslatableSegment(i, i);
                    }

                    if (idmlTag.getOpenTag().equals(CONTENT_OPEN_TAG)) {
                        sIdx = i;
                    } else if (idmlTag.getOpenTag().equals(CONTENT_CLOSE_TAG)) {
                        eIdx = i;
                    }

                    if ((sIdx != -1) && (eIdx != -1)) {
                        if (isExtractableTranslatable(translatableList, sIdx, eIdx)) {
                            return new IDMLTranslatableSegment(sIdx, eIdx);
                        } else {
                            sIdx = -1;
                            eIdx = -1;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Description: Write the none translatable text segment to skeleton
     */
    private void writeTranslatableSegments(List<IDMLTag> translatableList,
                                           int sIdx, int eIdx) {
        if (translatableList == null) {
            return;
        }

        IDMLTag idmlTag;
        StringBuffer phBuffer = new StringBuffer();

        if (eIdx == -1 || eIdx > translatableList.size())
            eIdx = translatableList.size();
        for (int i = sIdx; i < eIdx; i++) {
            idmlTag = translatableList.get(i);
            String tag = idmlTag.getOpenTag();

            if (tag != null) {
                phBuffer.append(tag);
            }
            if (idmlTag.getText() != null) {
                phBuffer.append(XmlUtils.encodeXmlEntities(idmlTag.getText()));
            }

            tag = idmlTag.getCloseTag();
            if (tag != null) {
                phBuffer.append(tag);
            }
        }

        String phText = phBuffer.toString();
        if (StringUtils.isNotEmpty(phText)) {
            writeTranslation(phText);
        }
    }

    /**
     * Turns the span, with both ends included, into XLIFF content. Content markers are dropped,
     * line breaks and separators become break placeables, and other tags become numbered
     * placeables carrying their pair ids. Numbering restarts at 1 for each paragraph, and
     * whitespace-only text is skipped.
     */
    private void writeTranslatableToContentBuilder(
            List<IDMLTag> translatableList, IDMLTranslatableSegment txSegment) {
        IDMLTag idmlTag;
        String text = null;
        String tag;
        TypedPlaceable placeable;

        int placeableCt = 1;

        if (translatableList == null || txSegment == null) {
            return;
        }

        for (int i = txSegment.getStartTxIdx(); i <= txSegment.getEndTxIdx(); i++) {
            tag = "";
            idmlTag = translatableList.get(i);
            if (idmlTag.getOpenTag() != null) {
                tag = idmlTag.getOpenTag();

                boolean isLineSeparator = tag.contains("\u2028");
                boolean isLineEnd = tag.contains("\u2029");

                if ((tag.indexOf("Content" + CLOSE_MARKER) >= 0) || tag.equals(OPEN_MARKER + "Br/" + CLOSE_MARKER)
                        || isLineSeparator
                        || isLineEnd) {
                    placeable = null;
                    if (tag.indexOf("Content" + CLOSE_MARKER) == -1) {
                        if (tag.equals(OPEN_MARKER + "Br/" + CLOSE_MARKER)) {
                            placeable = createBreakPlaceable(
                                    BreakPlaceableType.LINE_BREAK,
                                    PlaceableClosingType.STANDALONE, " ", placeableCt++);
                        } else if (isLineSeparator) {
                            placeable = createBreakPlaceable(
                                    BreakPlaceableType.LINE_FEED,
                                    PlaceableClosingType.STANDALONE, " ", placeableCt++);
                        } else if (isLineEnd) {
                            placeable = createBreakPlaceable(
                                    BreakPlaceableType.PAGE_BREAK,
                                    PlaceableClosingType.STANDALONE, " ", placeableCt++);
                        }

                        txContentBuilder.addPlaceable(placeable);
                    }
                } else {
                    placeable = createPlaceable(
                            tag,
                            getPlaceableClosingType(tag, idmlTag.getType()),
                            placeableCt++,
                            idmlTag.getRidPairCt());
                    txContentBuilder.addPlaceable(placeable);
                }
            }

            text = idmlTag.getText();
            if (StringUtils.isNotBlank(text))
                txContentBuilder.addText(text);

            // Close tags are classified the same way, so a Content closing marker adds nothing and
            // other close tags become close placeables.
            if (idmlTag.getCloseTag() != null) {
                tag = idmlTag.getCloseTag();

                boolean isLineSeparator = tag.contains("\u2028");
                boolean isLineEnd = tag.contains("\u2029");
                if ((tag.indexOf("Content" + CLOSE_MARKER) >= 0) || tag.equals(OPEN_MARKER + "Br/" + CLOSE_MARKER)
                        || isLineSeparator
                        || isLineEnd) {
                    placeable = null;

                    if (tag.indexOf("Content" + CLOSE_MARKER) == -1) {
                        placeable = createPlaceable(tag, PlaceableClosingType.STANDALONE, placeableCt++, -1);

                        if (tag.equals(OPEN_MARKER + "Br/" + CLOSE_MARKER)) {
                            placeable = createBreakPlaceable(
                                    BreakPlaceableType.LINE_BREAK,
                                    PlaceableClosingType.STANDALONE, " ", placeableCt++);
                        } else if (isLineSeparator) {
                            placeable = createBreakPlaceable(
                                    BreakPlaceableType.LINE_FEED,
                                    PlaceableClosingType.STANDALONE, " ", placeableCt++);
                        } else if (isLineEnd) {
                            placeable = createBreakPlaceable(
                                    BreakPlaceableType.PAGE_BREAK,
                                    PlaceableClosingType.STANDALONE, " ", placeableCt++);
                        }

                        txContentBuilder.addPlaceable(placeable);
                    }
                } else {
                    placeable = createPlaceable(
                            tag,
                            getPlaceableClosingType(tag, idmlTag.getType()),
                            placeableCt++,
                            idmlTag.getRidPairCt());
                    txContentBuilder.addPlaceable(placeable);
                }
            }
        }
    }

    /**
     * Create the temporary directory for file extraction
     */
    private File makeTempDirectory() {
        // Creates a unique temporary file, deletes it and reuses the name as a directory. The path
        // is stored because fileInTempDirectory resolves every package path against it.
        try {
            File tempdir = File.createTempFile(DATATYPE, ".tmp");
            tempdir.delete();
            tempdir.mkdir();
            this.tempDirectory = tempdir.getAbsolutePath();
            return tempdir;
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Parses designmap.xml once and returns the cached copy until writeTranslatedDocument clears
     * it.
     */
    private Document readDesignmapDocument() {
        if (designmapDocument == null) {
            designmapDocument = readDocument(DESIGNMAPXML);

            designmapDocument.normalize();
        }

        return designmapDocument;
    }

    private Document readFontsDocument() {
        if (fontsDocument == null) {
            fontsDocument = readDocument(FONTSXML);

            fontsDocument.normalize();
        }

        return fontsDocument;
    }

    private Document readStylesDocument() {
        if (stylesDocument == null) {
            stylesDocument = readDocument(STYLESXML);

            stylesDocument.normalize();
        }

        return stylesDocument;
    }

    /**
     * Every package file is resolved through fileInTempDirectory, so a path leading outside the
     * directory fails with an unchecked exception.
     */
    private Document readDocument(String filename) {
        File file;
        try {
            file = fileInTempDirectory(filename);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        Document result = XmlParser.parseXmlFile(file.getPath());

        result.normalize();

        return result;
    }

    /**
     * Compares canonical paths, so a name such as "Stories/../../x" that leaves the temporary
     * directory is rejected.
     */
    private File fileInTempDirectory(String filename) throws IOException {
        File base = new File(this.tempDirectory).getCanonicalFile();
        File file = new File(this.tempDirectory + File.separator + filename);
        if (!file.getCanonicalFile().toPath().startsWith(base.toPath())) {
            throw new IOException("File is outside of the temporary directory: " + filename);
        }
        return file;
    }

    private void writeDesignmapDocument(Document doc) throws IOException {
        writeDocument(doc, DESIGNMAPXML);
    }

    private void writeStylesDocument(Document doc) throws IOException {
        writeDocument(doc, STYLESXML);
    }

    private void writeFontsDocument(Document doc) throws IOException {
        writeDocument(doc, FONTSXML);
    }

    /**
     * Overwrites the package file in UTF-8 and closes the writer even when writing fails.
     */
    private void writeDocument(Document doc, String filename) throws IOException {
        Writer writer = null;

        try {
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileInTempDirectory(filename)), UTF8));

            doc.write(writer);
        } finally {
            IOUtils.closeQuietly(writer);
        }
    }

    /**
     * Description: double type parsing
     */
    private Double stringToDouble(String number) {
        // Parse errors propagate. Magnitudes above the bound are clamped by the sign of the text.
        // For example, "12500.5" becomes 10000 and "-20000" becomes -10000.
        double result = Double.parseDouble(number);

        if (Math.abs(result) > MAX_DOUBLE) {
            if (number.startsWith("-")) {
                result = MIN_DOUBLE;
            } else {
                result = MAX_DOUBLE;
            }
        }

        return (result);
    }

    /**
     * Description: Check if element is hidden text.
     */
    private boolean isHiddenText(Element element) {
        // HiddenText is always hidden. A Change of type DeletedText is hidden only when deleted
        // text is not extracted.
        String eName = element.getQName().getName();
        if ("HiddenText".equals(eName)) {
            return true;
        } else if (isExtractDeletedText == false && "Change".equals(eName) && "DeletedText".equals(element.attributeValue("ChangeType"))) {
            return true;
        }

        return false;
    }

}
