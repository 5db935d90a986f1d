/*
 * Writes translated XLIFF text back into a parsed MIF document. A DocumentContentIterator walks
 * the MIF objects and calls alignMifObject for each one. That method takes the next XLIFF
 * paragraph and feeds its segment text to the object aligner the provider picks for that object.
 * Paragraphs come either from an in-memory XLIFF document, where paragraphs updated by unmerge
 * replace the merged ones by ID, or from a queue filled by a producer, where the MIF file itself
 * is parsed from _originalDocument. Both paths share the lazily built ParagraphIterator, the
 * document, the configuration and the aligner provider. One of the two set-ups must run before
 * align, and writeAlignedDocument saves whatever align left in _document.
 */
package org.brarimex.filters3.framemaker2;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.framemaker2.configuration.MifConfiguration;
import org.brarimex.filters3.framemaker2.configuration.RegexContainer;
import org.brarimex.filters3.framemaker2.configuration.XliffConfigurationLoader;
import org.brarimex.filters3.framemaker2.elements.MifObject;
import org.brarimex.filters3.framemaker2.placeables.AnchoredFootnotePlaceableType;
import org.brarimex.filters3.framemaker2.placeables.AnchoredFramePlaceableType;
import org.brarimex.filters3.framemaker2.placeables.AnchoredTablePlaceableType;
import org.brarimex.filters3.framemaker2.placeables.BuildingBlockPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.CharPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.CharacterFormatPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.ConditionalTextEndPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.ConditionalTextPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.CrossReferenceContentPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.CrossReferenceEndPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.CrossReferencePlaceableType;
import org.brarimex.filters3.framemaker2.placeables.ElementBeginPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.ElementEndPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.FontPropertiesPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.HexCharPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.HtmlElementPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.HtmlEntityPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.InlineComponentEndPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.InlineComponentPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.MarkerLevelSeparatorPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.MarkerPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.RegexPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.SpecialHyphenationPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.TextFramePlaceableType;
import org.brarimex.filters3.framemaker2.placeables.TextInsetContentPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.TextInsetEndPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.TextInsetPlaceableType;
import org.brarimex.filters3.framemaker2.placeables.UnderlinePlaceableType;
import org.brarimex.filters3.framemaker2.placeables.VariablePlaceableType;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.xliff.PhantomTagConverter;
import org.brarimex.foundation3.xliff.filters.XliffAligner;
import org.brarimex.foundation3.xliff.filters.XliffAlignerInitializeInfo;
import org.brarimex.foundation3.xliff.model.AbstractXliffContent;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.notification.XliffNotification;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.notification.XliffNotificationSupport;
import org.brarimex.foundation3.xliff.notification.XliffNotificationUtils;
import org.brarimex.foundation3.xliff.placeables.XliffPlaceableTypeHandler;
import org.brarimex.foundation3.xliff.splitmerge.Unmerge;

/**
 * Aligns translated XLIFF content back into a FrameMaker MIF document.
 */
public class DocumentAligner implements XliffAligner, XliffNotification {

    /**
     * Hands out paragraphs in MIF traversal order from one of two sources: the XLIFF document's
     * own iterator when a document was given, otherwise the queue. It returns itself as its
     * Iterable, so it can be walked only once.
     */
    public class ParagraphIterator implements Iterator<XliffParagraph>, Iterable<XliffParagraph> {
        /**
         * Stays true until the first queued paragraph arrives, so placeable handlers are
         * registered on that paragraph's document only once.
         */
        private boolean _firstParagraph = true;
        private XliffDocument.XliffParagraphIterator _paragraphIterator;
        private NotificationBlockingQueue<XliffParagraph> _paragraphsQueue;

        /**
         * A null document leaves _paragraphIterator null, which switches every later call into
         * queue mode.
         */
        public ParagraphIterator(XliffDocument xliffDocument, NotificationBlockingQueue<XliffParagraph> queue) {
            if (xliffDocument != null) {
                _paragraphIterator = xliffDocument.getParagraphIterator();
            }
            _paragraphsQueue = queue;
        }

        /**
         * In queue mode this always answers true, because the end of the stream is not known ahead
         * of time; only document mode reflects a real end.
         */
        public boolean hasNext() {
            XliffDocument.XliffParagraphIterator paragraphIterator = getParagraphIterator();

            if (paragraphIterator != null) {
                return paragraphIterator.hasNext();
            }

            return true;
        }

        public Iterator<XliffParagraph> iterator() {
            return this;
        }

        /**
         * Document mode depends on _unmerge, which only the two-argument constructor sets; queue
         * mode never touches it.
         */
        public XliffParagraph next() {
            XliffDocument.XliffParagraphIterator paragraphIterator = getParagraphIterator();
            NotificationBlockingQueue<XliffParagraph> paragraphsQueue = getParagraphsQueue();
            XliffParagraph nextParagraph = null;

            if (paragraphIterator != null) {
                nextParagraph = paragraphIterator.next();
                String paragraphID = nextParagraph.getId();
                // The unmerged version of this paragraph ID replaces the merged paragraph stored
                // in the document.
                if (getUnmerge().isUpdated(paragraphID)) {
                    nextParagraph = getUnmerge().getUpdatedParagraph(paragraphID);
                }
            }
            else {
                nextParagraph = paragraphsQueue.get();
                // A null from the queue means the MIF traversal wants another paragraph but none
                // is available, so traversal is aborted with a RuntimeException.
                if (nextParagraph == null) {
                    throw new RuntimeException(Messages.getString("DocumentAligner.2")); //$NON-NLS-1$
                }
                // In queue mode there was no XLIFF document at set-up time, so the handlers are
                // added to the first paragraph's document instead.
                if (isFirstParagarph()) {
                    addTypeHandlers(nextParagraph.getDocument());
                    setFirstParagraph(false);
                }
            }

            // spaces adjacent to placeables must be kept
            nextParagraph.updateFEWhitespace();

            // convert all isolated phantoms to regular
            new PhantomTagConverter().unbreakIsolated(nextParagraph);

            return nextParagraph;
        }

        /**
         * Removal is not supported; paragraphs are only consumed.
         */
        public void remove() {
            throw new UnsupportedOperationException();
        }

        private XliffDocument.XliffParagraphIterator getParagraphIterator() {
            return _paragraphIterator;
        }

        private NotificationBlockingQueue<XliffParagraph> getParagraphsQueue() {
            return _paragraphsQueue;
        }

        private boolean isFirstParagarph() {
            return _firstParagraph;
        }

        private void setFirstParagraph(boolean firstParagraph) {
            _firstParagraph = firstParagraph;
        }
    }

    /**
     * Connects the content iterator to this aligner: each MIF object the iterator reports is
     * matched with the next XLIFF paragraph.
     */
    class DocumentAlignerCallbackImpl implements DocumentAlignerCallback {

        public void align(MifObject mifObject) {
            alignMifObject(mifObject);
        }

    }

    /** logger instance */
    private static final Log _logger = LogFactory.getLog(DocumentAligner.class);

    /**
     * The MIF document being changed; setUp replaces it with a freshly parsed instance whenever it
     * runs.
     */
    private Document _document;
    private XliffDocument _xliffDocument;
    /**
     * Created on the first paragraph request and reused after that, so paragraphs are consumed in
     * one pass.
     */
    private ParagraphIterator _xliffParagraphIterator;
    private Locale _sourceLocale;
    private Locale _targetLocale;
    private XliffNotificationSupport _xliffNotificationSupport;
    private MifConfiguration _mifConfiguration;
    private MifObjectAlignerProvider _mifObjectAlignerProvider;
    /**
     * The MIF file on disk; only initializeAligner sets it, and setUp parses it.
     */
    private File _originalDocument;
    /**
     * Non-null only after initializeAligner; its presence makes align parse the document again and
     * makes ParagraphIterator read from the queue.
     */
    private NotificationBlockingQueue<XliffParagraph> _paragraphQueue;
    /**
     * Set only by the constructor; it holds the paragraphs rebuilt from a merged XLIFF document.
     */
    private Unmerge _unmerge;
    /**
     * Also pushed into FiltersVersionUtils, whose static state later decides which content
     * iterator the factory returns.
     */
    private String _filtersVersion;

    /**
     * Creates new instance of aligner
     */
    public DocumentAligner() {
    }

    /**
     *
     * @param originalDocument - file used to create xliff document, not aligned
     * @param xliffDocument - xliff document, aligned
     */
    public DocumentAligner(Document originalDocument, XliffDocument xliffDocument) throws UnsupportedLanguageException {
        // The document must be assigned before setTargetLocale, because that method checks the
        // language against this document's version.
        _document = originalDocument;
        _xliffDocument = xliffDocument;
        setSourceLocale(xliffDocument.getSourceLocale());
        setTargetLocale(xliffDocument.getTargetLocale());
        // The orientation depends on the source and target locales together, for example a
        // language pair with different writing directions.
        _document.setDocumentOrientation(MifUtils.provideDocumentOrientation(xliffDocument.getSourceLocale(), xliffDocument.getTargetLocale()));
        _filtersVersion = xliffDocument.getFiltersVersion();
        // This sets global state that DocumentContentIteratorFactory reads during align.
        FiltersVersionUtils.setFiltersVersion(_filtersVersion);
        // Unmerging happens before any paragraph is read, so ParagraphIterator.next can swap in
        // updated paragraphs by ID.
        unmergeXLiffDocument(xliffDocument);
        addTypeHandlers(xliffDocument);

        // Listener support exists only on this path; registerListener and unregisterListener rely
        // on it.
        _xliffNotificationSupport = new XliffNotificationSupport();

        // The configuration is read from the XLIFF document, and the provider that chooses
        // per-object aligners is built from it.
        _mifConfiguration = loadMifConfiguration(xliffDocument);
        _mifObjectAlignerProvider = new MifObjectAlignerProvider(_mifConfiguration);
    }

    /**
     * perform actual alignment
     */
    public void align() {
        // Start is announced before any work; end is announced only after a successful iteration,
        // because an exception leaves the method before the end notice.
        XliffNotificationSupport notificationSupport = getXliffNotificationSupport();
        XliffNotificationUtils.notifyStart(notificationSupport);

        Document document = getDocument();
        NotificationBlockingQueue<XliffParagraph> paragraphsQueue = getParagraphQueue();
        try {
            // In queue mode the MIF file is parsed again, this time with the target locale known,
            // and the local reference is refreshed because setUp replaces _document.
            if (paragraphsQueue != null) {
                setUp();
                document = getDocument();
            }

            MifConfiguration config = getMifConfiguration();
            // The configured patterns are stored statically before iteration, so code that reads
            // RegexContainer during alignment sees this configuration.
            RegexContainer.setRegex(config.getRegex());

            // Each MIF object the iterator visits comes back through DocumentAlignerCallbackImpl
            // into alignMifObject, one paragraph per object.
            DocumentContentIterator iterator = DocumentContentIteratorFactory.getDocumentContentIterator(document, new DocumentAlignerCallbackImpl(), config);
            iterator.iterate();
        }
        catch(Exception e) {
            // Any failure, including a null paragraph from the queue, is wrapped into one
            // RuntimeException with a localized message.
            throw new RuntimeException(Messages.getString("DocumentAligner.1"), e);	 //$NON-NLS-1$
        }
        finally {
            if(paragraphsQueue != null) {
                // This runs on success and on failure alike, so a producer waiting on the queue is
                // released in both cases.
                paragraphsQueue.consumerDone(); // ensure producer is notified
            }
        }

        XliffNotificationUtils.notifyEnd(notificationSupport);
    }

    /**
     * {@inheritDoc}
     */
    public XliffParagraph getNextParagraph() {
        // Each call consumes one paragraph, either from the document or from the queue.
        return getParagraphIterator().next();
    }

    /**
     * {@inheritDoc}
     */
    public void initializeAligner(
        XliffAlignerInitializeInfo xliffAlignerInitializeInfo,
        NotificationBlockingQueue<XliffParagraph> queue) {

        // Used by the queue-based path. Unlike the constructor, this leaves unmerge and
        // notification support unset; the configuration comes from the initialize info.
        _originalDocument = xliffAlignerInitializeInfo.getOriginalDocument();
        // setUp uses the source locale for the document orientation, so the source locale is
        // stored before parsing.
        setSourceLocale(xliffAlignerInitializeInfo.getSourceLocale());
        try {
            // The document is parsed first, as setTargetLocale checks the language against its
            // version.
            setUp();
            setTargetLocale(xliffAlignerInitializeInfo.getTargetLocale());
        } catch (UnsupportedLanguageException | FileNotFoundException | MifParseException e) {
            throw new RuntimeException(e);
        }
        _filtersVersion = xliffAlignerInitializeInfo.getFiltersVersion();
        // Storing the queue switches align and ParagraphIterator into queue mode.
        _paragraphQueue = queue;
        // The configuration comes from the initialize info rather than from an XLIFF document,
        // since none exists on this path.
        _mifConfiguration = new MifConfiguration();
        _mifConfiguration.importApacheCommonsConfiguration(xliffAlignerInitializeInfo.getConfiguration());
        _mifObjectAlignerProvider = new MifObjectAlignerProvider(_mifConfiguration);
    }

    /**
     * {@inheritDoc}
     */
    public boolean initializeWithSkeleton() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void registerListener(XliffNotificationListener listener) {
        getXliffNotificationSupport().registerListener(listener);
    }

    /**
     * {@inheritDoc}
     */
    public void unregisterListener(XliffNotificationListener listener) {
        getXliffNotificationSupport().unregisterListener(listener);
    }

    /**
     * writes aligned document into target file
     * @param targetFile
     */
    public void writeAlignedDocument(File targetFile) {
        // A save failure is logged and rethrown as a RuntimeException.
        try {
            // This saves the current _document; in queue mode that is the instance parsed again by
            // align.
            getDocument().save(targetFile);
        } catch (MifSaveException e) {
            LoggerUtils.logOnErrorLevel(_logger, String.format(Messages.getString("DocumentAligner.0"), e.getMessage())); //$NON-NLS-1$
            throw new RuntimeException(e);
        }
    }

    /**
     * Registers one handler per FrameMaker placeable type on the XLIFF document, so placeables
     * inside its paragraphs can be recognised when the segments are expanded.
     */
    private void addTypeHandlers(XliffDocument xliffDocument) {
        xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(AnchoredFootnotePlaceableType.getInstance()));
        xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(AnchoredFramePlaceableType.getInstance()));
        xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(AnchoredTablePlaceableType.getInstance()));
        xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(CharPlaceableType.getInstance()));
        xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(ConditionalTextEndPlaceableType.getInstance()));
        xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(ConditionalTextPlaceableType.getInstance()));
        xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(CrossReferenceEndPlaceableType.getInstance()));
        xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(CrossReferencePlaceableType.getInstance()));
        xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(CrossReferenceContentPlaceableType.getInstance()));
        xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(ElementBeginPlaceableType.getInstance()));
        xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(ElementEndPlaceableType.getInstance()));
        xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(FontPropertiesPlaceableType.getInstance()));
        xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(InlineComponentEndPlaceableType.getInstance()));
        xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(InlineComponentPlaceableType.getInstance()));
        xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(MarkerLevelSeparatorPlaceableType.getInstance()));
        xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(MarkerPlaceableType.getInstance()));
        xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(SpecialHyphenationPlaceableType.getInstance()));
        xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(TextFramePlaceableType.getInstance()));
        xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(UnderlinePlaceableType.getInstance()));
        xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(VariablePlaceableType.getInstance()));

        xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(BuildingBlockPlaceableType.getInstance()));

        // For HexCharPlaceableType, the whole array from values() is passed to a single handler
        // instead of one instance.
        xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(HexCharPlaceableType.values()));
        xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(HtmlElementPlaceableType.getInstance()));
        xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(HtmlEntityPlaceableType.getInstance()));
        xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(TextInsetPlaceableType.getInstance()));
        xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(TextInsetEndPlaceableType.getInstance()));
        xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(TextInsetContentPlaceableType.getInstance()));

        xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(CharacterFormatPlaceableType.getInstance()));

        xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(RegexPlaceableType.getInstance()));
    }

    /**
     * A paragraph is consumed before the aligner is looked up, so paragraphs stay in step with MIF
     * objects. When an object has no aligner, its paragraph is simply discarded.
     */
    private void alignMifObject(MifObject mifObject) {
        XliffParagraph paragraph = getNextParagraph();
        MifObjectAlignerProvider objectAlignerFactory = getMifObjectAlignerProvider();

        MifObjectAligner objectAligner = objectAlignerFactory.provideObjectAligner(mifObject);
        if (objectAligner == null) {
            return;
        }

        // The aligner is prepared for this object, then receives every segment in order, and is
        // finished with complete only after the last segment.
        objectAligner.setUp(mifObject);

        XliffParagraph.XliffSegmentIterator segmentIterator = paragraph.getSegmentsIterator();
        for (XliffSegment segment : segmentIterator) {
            // Segments are expanded back from their simplified form before their text holders are
            // read.
            segment.unsimplify();
            AbstractXliffContent.TextHolderIterator textHolderIterator = getTextHolderIterator(segment);
            objectAligner.align(textHolderIterator);
        }

        objectAligner.complete();
    }

    private Document getDocument() {
        return _document;
    }

    private String getFiltersVersion() {
        return _filtersVersion;
    }

    private MifConfiguration getMifConfiguration() {
        return _mifConfiguration;
    }

    private MifObjectAlignerProvider getMifObjectAlignerProvider() {
        return _mifObjectAlignerProvider;
    }

    private File getOriginalDocument() {
        return _originalDocument;
    }

    /**
     * The iterator captures the XLIFF document and queue at its first call, so both must be set
     * before the first paragraph is requested.
     */
    private ParagraphIterator getParagraphIterator() {
        if(_xliffParagraphIterator == null) {
            _xliffParagraphIterator = new ParagraphIterator(getXliffDocument(), getParagraphQueue());
        }
        return _xliffParagraphIterator;
    }

    private NotificationBlockingQueue<XliffParagraph> getParagraphQueue() {
        return _paragraphQueue;
    }

    private Locale getSourceLocale() {
        return _sourceLocale;
    }

    private Locale getTargetLocale() {
        return _targetLocale;
    }

    /**
     * A segment whose target is null or empty falls back to its source text, so untranslated
     * segments keep the original wording. A segment with a non-empty target writes the target.
     */
    private AbstractXliffContent.TextHolderIterator getTextHolderIterator(XliffSegment segment) {
        XliffTarget target = segment.getTarget();
        if ((target != null) && !target.isEmpty()) {
            return target.getTextHolderIterator();
        }
        else {
            return segment.getSource().getTextHolderIterator();
        }
    }

    private Unmerge getUnmerge() {
        return _unmerge;
    }

    private XliffDocument getXliffDocument() {
        return _xliffDocument;
    }

    private XliffNotificationSupport getXliffNotificationSupport() {
        return _xliffNotificationSupport;
    }

    private MifConfiguration loadMifConfiguration(XliffDocument xliffDocument) {
        final MifConfiguration config = new MifConfiguration();
        config.importApacheCommonsConfiguration(XliffConfigurationLoader.loadConfiguration(xliffDocument));
        return config;
    }

    private void setSourceLocale(Locale sourceLocale) {
        _sourceLocale = sourceLocale;
    }

    /**
     * A null locale is ignored and leaves the previous value in place. An unsupported language
     * throws with the locale and the document version, which requires _document to be set already.
     */
    private void setTargetLocale(Locale targetLocale) throws UnsupportedLanguageException {
        if(targetLocale != null) {
            if(!MifFileVersionHelper.supportsLanguage(getDocument(), targetLocale)) {
                throw new UnsupportedLanguageException(String.format(Messages.getString("DocumentAligner.3"), targetLocale.toString(), getDocument().getDocumentVersion())); //$NON-NLS-1$
            }
            _targetLocale = targetLocale;
        }
    }

    /**
     * Parses a new Document from _originalDocument, replacing any earlier instance, and sets both
     * its orientation and the global filters version again.
     */
    private void setUp() throws FileNotFoundException, MifParseException {
        _document = new Document(getOriginalDocument());
        _document.setDocumentOrientation(MifUtils.provideDocumentOrientation(getSourceLocale(), getTargetLocale()));
        FiltersVersionUtils.setFiltersVersion(getFiltersVersion());
    }

    /**
     * The merged document is split into its updated paragraphs, which ParagraphIterator later
     * looks up by ID.
     */
    private void unmergeXLiffDocument(XliffDocument mergedDocument) {
        _unmerge = new Unmerge();
        _unmerge.unmergeXliffDocument(mergedDocument);
    }
}
