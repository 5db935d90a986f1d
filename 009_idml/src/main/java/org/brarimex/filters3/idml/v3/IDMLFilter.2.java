package org.brarimex.filters3.idml.v3;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.dom4j.Document;
import org.dom4j.Element;
import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.filters3.extraction.ExtractionSupportFactory;
import org.brarimex.filters3.idml.SegmentUrlCallback;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.configuration.Configurable;
import org.brarimex.foundation3.configuration.SystemConfigurable;
import org.brarimex.foundation3.io.zip.ZipUtil;
import org.brarimex.foundation3.placeables.Placeable;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.DefaultXliffBuilder;
import org.brarimex.foundation3.xliff.XliffValidator;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;
import org.brarimex.foundation3.xliff.splitmerge.Unmerge;
import org.brarimex.foundation3.xml.XmlParser;
import org.brarimex.foundation3.xml.XmlUtils;

public abstract class IDMLFilter extends SystemConfigurable implements Configurable {

    private Configuration _config;
    private Locale _sourceLocale;
    private Locale _targetLocale;
    private String _filename;
    private XliffDocument _doc;
    private Unmerge _unmerge;
    private Iterator<XliffParagraph> _paraIterator;
    private Map<String, XliffParagraph> _paragraphs;
    private String targetFile;
    private String tempDirectory;

    private ExtractionSupportFactory extractionSupportFactory = new ExtractionSupportFactory();
    ExtractionSupport extractionSupport;

    private boolean validate;
    private boolean debug;
    private boolean debugFontMapping;

    private DefaultXliffBuilder builder;

    private int maxUniqueDestination;
    // counter for the XLIFF <x/> paragraph element
    private int xParagraphCt;
    // maximum number of paragraph per <x/>
    private int paraPerPage;

    private boolean isPreviewMode;

    // File path of font mapping definition file
    private String fontMapFilename;

    private boolean isProcessFontmapping;

    private HyperlinkInserter hyperlinkInserter;
    Map<String, String> callbackUrls;

    private Document designmapDocument;
    private Document fontsDocument;
    private Document stylesDocument;
    private Document metadataDocument;

    private boolean isExtractCustomBullets;
    private boolean isExtractDocProps;
    private boolean isExtractBookmarks;
    private boolean isExtractCrossReferenceFormats;
    private boolean isExtractAltText;
    private boolean isExtractIndexTopics;
    private boolean isExtractIndexStories;
    private boolean isDetectIndexStories;
    private boolean isExtractTextVariable;

    private boolean isIndexStory;

    private Throwable mergeException;

    private SegmentUrlCallback segmentUrlCallback;
    private SegmentUrlCallbackImpl callbackImpl;

    {
        _config = new BaseConfiguration();
        _sourceLocale = Locale.US;

        validate = false;
        debug = false;
        debugFontMapping = false;

        builder = null;

        maxUniqueDestination = 0;
        xParagraphCt = 0;
        paraPerPage = 0;

        isPreviewMode = false;

        fontMapFilename = null;
        isProcessFontmapping = false;

        hyperlinkInserter = new HyperlinkInserter();
        callbackUrls = new HashMap<>();

        designmapDocument = null;
        fontsDocument = null;
        stylesDocument = null;
        metadataDocument = null;

        isExtractCustomBullets = false;
        isExtractDocProps = false;
        isExtractBookmarks = false;
        isExtractCrossReferenceFormats = false;
        isExtractAltText = false;
        isExtractIndexTopics = true;
        isExtractIndexStories = false;
        isDetectIndexStories = true;
        isExtractTextVariable = false;

        segmentUrlCallback = null;
        callbackImpl = new SegmentUrlCallbackImpl();
    }

    /**
     * Builds the XLIFF from the source file named by _filename. A name ending in "idml" (any case)
     * is unzipped and read part by part; any other name is parsed as a single ICML story. When
     * validation is on, an invalid result is announced and then raised as a RuntimeException.
     */
    protected void write() {
        validateInput();

        setExtractionRules("3");
        extractionSupport =
            extractionSupportFactory.getExtractionSupport(_sourceLocale, null, _config);

        // These counters are reset on every run, so a filter instance can be reused without
        // carrying numbering over from an earlier extraction.
        xParagraphCt = 0;
        maxUniqueDestination = 0;

        // The case folding uses the US locale so that the suffix test does not depend on the
        // default locale's casing rules.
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

                if (isExtractDocProps) {
                    metadataDocument = readMetadataDocument();
                    Element rdf = metadataDocument.getRootElement().element("RDF");
                    visitMetadata(rdf);
                }

                if (isExtractCrossReferenceFormats) {
                    // The designmap is read at most once per run and shared by the
                    // cross-reference, bookmark, index-topic and text-variable passes. Any of them
                    // may be the first to need it.
                    if (designmapDocument == null) {
                        designmapDocument = readDesignmapDocument();
                    }
                    List<Element> formats =
                        designmapDocument.getRootElement().elements("CrossReferenceFormat");
                    visitCrossReferenceFormats(formats);
                }

                List<String> visibleStories = gatherVisibleStories(filenames);
                if (debug || debugFontMapping) {
                    System.err.println("Visible stories: " + visibleStories);
                }

                int max = visibleStories.size();
                for (int i = 0; i < max; i++) {
                    String story = visibleStories.get(i);
                    String storyFilename = "Stories/Story_" + story + ".xml";

                    // Index stories are screened twice. This first check uses only the story id,
                    // before the file is read. The second check, on the parsed content, runs only
                    // when detection is enabled and the id check did not already match.
                    isIndexStory = isIndexStory(story);
                    if (isIndexStory && !isExtractIndexStories) {
                        if (debug || debugFontMapping) {
                            System.err.println("Story " + storyFilename +
                                               " is index story and not extracting those, skipping.");
                        }
                        continue;
                    }

                    // Stories listed as visible but absent from the package are skipped without
                    // error.
                    if (fileExists(storyFilename)) {
                        Document storyDoc = readDocument(storyFilename);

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

                        // Stories are visited in the order gatherVisibleStories returns them, so
                        // that order fixes the paragraph order in the XLIFF.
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
                    revisitSpreadsAndStories(filenames);
                }
            } finally {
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

            Document storyDoc = XmlParser.parseXmlFile(_filename);

            if (debug || debugFontMapping) {
                System.err.println("Visiting " + _filename);
            }

            List<Element> paras =
                visitStory(storyDoc);
            visitParas(paras);
        }

        // Validation reads the file named by getTargetFile(). That file must already have been
        // written when validate is set.
        if (validate) {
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
     * Returns the target's text holders when the segment has a non-empty target, and the source's
     * otherwise. The segment is unsimplified first so that its placeables are present to iterate.
     * This changes the segment itself.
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
     * Copies the segment's content in order: typed placeables stay placeables, and every other
     * holder goes in as plain text.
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
     * Starts at 1 and adds one for each Placeable. For example, a segment with 3 placeables yields
     * 4. The result is a count plus one, not a scan of actual id values.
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
     * Does nothing, and leaves the counter unchanged, when no segment URL callback is set.
     * Otherwise the counter is always advanced, whether or not a URL was produced, so that later
     * segments keep their numbering.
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

        // Only non-empty URLs are recorded, keyed by segment id. A later segment with the same id
        // overwrites the earlier entry.
        callbackUrls.put(xliffSegment.getId(), urlWithSegmentId);

        callbackImpl.incrementSegmentCounter(segmentCounter, xliffSegment);
    }

    /**
     * Merges the translated XLIFF back into the format of the source file and writes it to
     * targetFile. The locales stored in the loaded XLIFF document take precedence over any that
     * were set directly.
     */
    protected void writeTranslatedDocument() throws IOException {
        validateInput();
        validateAlignerInput();
        // use this document's filter version, if any, to pick the extraction rules.
        setExtractionRules((_doc != null ? _doc.getFiltersVersion() : null));
        mergeException = null;
        extractionSupport =
            extractionSupportFactory.getExtractionSupport(_sourceLocale, null, _config);

        if (_doc != null) {
            _sourceLocale = _doc.getSourceLocale();
            _targetLocale = _doc.getTargetLocale();
        }
        // With no target locale, source and target are the same, so the later RTL and font steps
        // compare a locale with itself.
        if (_targetLocale == null) {
            _targetLocale = _sourceLocale;
        }

        // Font mapping stays off unless a mapping file name is given. A blank name only logs a
        // message and does not fail.
        if (StringUtils.isBlank(fontMapFilename)) {
            System.err.println("Font mapping will not be performed because fontmapping.xml is not specified.");
        } else {
            isProcessFontmapping = isProcessFontmapping(_sourceLocale, _targetLocale);
        }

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
     * The order matters here. Fonts and styles are rewritten before the stories, each story is
     * merged, then font-replaced, then given RTL marks, and only then written. The designmap
     * sections each write the shared document, so every write includes the edits made by the
     * passes before it.
     */
    private void writeTranslatedIDMLDocument(String targetFile) throws IOException {
        List<String> filenames = unzipIDMLFile(_filename);
        try {
            if (isPreviewMode) {
                // In preview mode this count is taken from the unzipped files before any story is
                // rewritten.
                maxUniqueDestination = getMaxUniqueDestination(filenames);
            }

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
                // Unlike the other designmap passes, this one always re-reads the file instead of
                // reusing a cached document.
                designmapDocument = readDesignmapDocument();
                List<Element> formats =
                    designmapDocument.getRootElement().elements("CrossReferenceFormat");
                visitCrossReferenceFormats(formats);
                writeDesignmapDocument(designmapDocument);
            }

            List<String> visibleStories = gatherVisibleStories(filenames);

            if (debug || debugFontMapping) {
                System.err.println("Visible stories: " + visibleStories);
            }

            // Paragraph numbering restarts here, so it matches the order in which paragraphs were
            // extracted.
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

                    List<Element> paras = visitStory(storyDoc);
                    visitParas(paras);

                    // replace applied font with target font family in story*.xml
                    replaceStoryAppliedFont(storyDoc);

                    // Add rtl property for target locale like Arabic, Hebrew, Persian
                    // to story and paragraph
                    setStoryRtl(storyDoc, _sourceLocale, _targetLocale);
                    setParagraphRtl(storyDoc, _sourceLocale, _targetLocale);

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
                // This re-reads the designmap from disk, which picks up everything the earlier
                // passes wrote. Hyperlinks and bookmarks collected while visiting the stories are
                // then added.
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
            // Clearing the cached documents makes any later pass read the current files from disk
            // rather than a stale copy.
            stylesDocument = null;
            fontsDocument = null;

            if (isExtractAltText) {
                if (debug || debugFontMapping) {
                    System.err.println("Re-visiting spreads and stories for custom alt text");
                }
                // This runs after the cached documents are dropped, so the spreads and stories it
                // reads already contain the merged text.
                rewriteSpreadsAndStories(filenames);
            }

            // Only the files listed when the package was unzipped are re-zipped, so a file created
            // during the merge is not included.
            ZipUtil.compressFiles(tempDirectory, filenames, targetFile);
        } finally {
            deleteUnzippedIDMLDirectory();
            // A recorded merge error is raised after cleanup. Throwing from finally replaces any
            // exception already in flight from the try block.
            if (mergeException != null) {
                throw new
                RuntimeException("Tag errors found in " + _filename + ", please run TransCheck",
                                 mergeException);
            }
        }
    }

    /**
     * ICML is one XML file, so every step that IDML spreads over fonts, styles and story parts is
     * applied to the same document, in the same order.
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
            // Unlike IDML, a merge error here is raised after the output file has already been
            // written, if writing succeeded.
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
        // The builder must exist, which means write() has run. The document is taken from the
        // builder after saving, so it reflects what was saved.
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
        // The configuration is taken from the document before unmerge, so filter settings follow
        // the XLIFF being merged.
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
        _paragraphs = paragraphs;
        // Paragraphs are iterated in the map's own order, so the order must match the source
        // document.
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
}
