/*
 * Aligns translated XLIFF documents back onto Word, Excel or PowerPoint originals, as the shared
 * base for concrete aligners that implement align, writeAlignedDocument and addTypeHandlers. A
 * constructor takes one XLIFF document, or several (one per target locale), and loads the filter
 * configuration stored in the first one according to its datatype. Missing options are filled with
 * defaults, and each document is unmerged. Subclasses read paragraphs through ParagraphIterator or
 * MultilingualParagraphIterator, which take them from the documents when present and otherwise
 * from the blocking queues handed over in initializeAligner or initializeMultilingualAligner. For
 * several documents, each target locale must appear in the Excel worksheet column configuration,
 * and per-worksheet maps link each document index to a target column index.
 */
package org.brarimex.filters3.msoffice;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.brarimex.filters3.msoffice.common.CustomFontsMap;
import org.brarimex.filters3.msoffice.common.FontUtils;
import org.brarimex.filters3.msoffice.excel.config.ColumnConfig;
import org.brarimex.filters3.msoffice.excel.config.ExcelConfigurationProvider;
import org.brarimex.filters3.msoffice.excel.config.ExcelDocumentConfig;
import org.brarimex.filters3.msoffice.excel.config.WorksheetConfig;
import org.brarimex.filters3.msoffice.strategy.OfficeConfigurationHelper;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.xliff.PhantomTagConverter;
import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.foundation3.xliff.XliffSimpleConverter;
import org.brarimex.foundation3.xliff.filters.XliffAligner;
import org.brarimex.foundation3.xliff.filters.XliffAlignerInitializeInfo;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffDocument.XliffParagraphIterator;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.notification.XliffNotification;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.notification.XliffNotificationSupport;
import org.brarimex.foundation3.xliff.splitmerge.Unmerge;

public abstract class AbstractXliffAligner
    implements XliffAligner, XliffNotification
{

    /**
     * Each step yields one paragraph per document, in document-list order, so index i of the
     * returned list matches document i, the Unmerge at getUnmerges().get(i) and key i of the
     * aligning maps. The object is its own Iterable, so a for-each loop shares this iterator's
     * position rather than starting over.
     */
    public class MultilingualParagraphIterator
            implements Iterator<List<XliffParagraph>>, Iterable<List<XliffParagraph>>
    {

        /**
         * Cleared after the first queued paragraph, so type handlers for a queue's document are
         * added once per iterator.
         */
        private boolean _firstParagraph = true;

        /**
         * One iterator per document, in list order; stays null when the document list is null or
         * empty.
         */
        private List<XliffParagraphIterator> _paragraphIterators;

        private List<NotificationBlockingQueue<XliffParagraph>> _paragraphsQueues;

        public MultilingualParagraphIterator(List<XliffDocument> documents,
                List<NotificationBlockingQueue<XliffParagraph>> paragraphQueues)
        {

            // Type handlers are added for every document here, before any paragraph is read.
            if ((documents != null) && !documents.isEmpty())
            {
                _paragraphIterators = new ArrayList<>();

                for (XliffDocument document : documents)
                {
                    _paragraphIterators.add(document.getParagraphIterator());

                    addTypeHandlers(document);
                }
            }

            _paragraphsQueues = paragraphQueues;
        }

        @Override
        public boolean hasNext()
        {
            // All document iterators must be in step, either all having more paragraphs or all
            // exhausted; a mismatch means the documents hold different paragraph counts, and an
            // exception is thrown instead of returning a partial row. With documents of 10, 10 and
            // 9 paragraphs, the tenth hasNext call finds the third iterator exhausted while the
            // first still has a paragraph, and it throws.
            List<XliffParagraphIterator> paragraphIterators = getParagraphIterators();

            XliffParagraphIterator firstIterator = paragraphIterators.get(0);

            // A null iterator at index 0 or at any later index is reported with the same message.
            if (firstIterator != null)
            {
                boolean firstIteratorHasNextValue = firstIterator.hasNext();

                for (int i = 1; i < paragraphIterators.size(); i++)
                {
                    XliffParagraphIterator currentIterator = paragraphIterators.get(i);

                    if (currentIterator == null)
                    {
                        throw new RuntimeException(Messages.getString("AbstractXliffAligner.2")); //$NON-NLS-1$
                    }

                    if (firstIteratorHasNextValue != currentIterator.hasNext())
                    {
                        throw new RuntimeException(Messages.getString("AbstractXliffAligner.3")); //$NON-NLS-1$
                    }
                }
                return firstIteratorHasNextValue;
            }
            else
            {
                throw new RuntimeException(Messages.getString("AbstractXliffAligner.2")); //$NON-NLS-1$
            }
        }

        @Override
        public Iterator<List<XliffParagraph>> iterator()
        {
            return this;
        }

        @Override
        public List<XliffParagraph> next()
        {
            List<XliffParagraphIterator> paragraphIterators = getParagraphIterators();
            List<NotificationBlockingQueue<XliffParagraph>> paragraphsQueues = getParagraphsQueues();
            List<XliffParagraph> paragraphs = new ArrayList<>();

            XliffParagraph paragraph = null;

            // For document i, the paragraph comes from that document's iterator; if Unmerge i
            // recorded an updated version for the paragraph id, the updated paragraph replaces the
            // one that was read.
            for (int i = 0; i < paragraphIterators.size(); i++)
            {
                XliffParagraphIterator paragraphIterator = paragraphIterators.get(i);

                if ((paragraphIterator != null) && paragraphIterator.hasNext())
                {
                    paragraph = paragraphIterator.next();

                    String id = paragraph.getId();

                    if (getUnmerges().get(i).isUpdated(id))
                    {
                        paragraph = getUnmerges().get(i).getUpdatedParagraph(id);
                    }
                }
                else
                {
                    // Reached when an iterator is null or exhausted: paragraphs are taken from the
                    // queues, a null result aborts with an exception, and the first queued
                    // paragraph's document gets its type handlers.
                    for (NotificationBlockingQueue<XliffParagraph> paragraphsQueue : paragraphsQueues)
                    {
                        paragraph = paragraphsQueue.get();

                        if (paragraph == null)
                        {
                            throw new RuntimeException(Messages.getString("AbstractXliffAligner.0")); //$NON-NLS-1$
                        }

                        if (isFirstParagraph())
                        {
                            addTypeHandlers(paragraph.getDocument());

                            setFirstParagraph(false);
                        }
                    }
                }
                // Both steps run on every paragraph whatever its source, and a new converter is
                // created for each paragraph.
                paragraph.updateFEWhitespace();

                PhantomTagConverter converter = new PhantomTagConverter();
                converter.unbreakIsolated(paragraph);

                paragraphs.add(paragraph);
            }

            // One entry per document iterator, in the same order as the documents.
            return paragraphs;
        }

        @Override
        public void remove()
        {
            // The iterator is read-only; paragraphs can't be removed from their source.
            throw new UnsupportedOperationException();
        }

        private List<XliffParagraphIterator> getParagraphIterators()
        {
            return _paragraphIterators;
        }

        private List<NotificationBlockingQueue<XliffParagraph>> getParagraphsQueues()
        {
            return _paragraphsQueues;
        }

        private boolean isFirstParagraph()
        {
            return _firstParagraph;
        }

        private void setFirstParagraph(boolean firstParagraph)
        {
            _firstParagraph = firstParagraph;
        }
    }

    /**
     * Single-document counterpart: reads from the XLIFF document when one was given, otherwise
     * from the paragraph queue, and that choice is fixed by whether the constructor received a
     * null document.
     */
    public class ParagraphIterator
            implements Iterator<XliffParagraph>, Iterable<XliffParagraph>
    {

        /**
         * Cleared after the first queued paragraph, so the queue document's type handlers are
         * added once.
         */
        private boolean _firstParagraph = true;

        private XliffParagraphIterator _paragraphIterator;

        private NotificationBlockingQueue<XliffParagraph> _paragraphsQueue;

        public ParagraphIterator(XliffDocument document, NotificationBlockingQueue<XliffParagraph> paragraphsQueue)
        {
            // A null document leaves _paragraphIterator null, which switches hasNext and next to
            // queue mode.
            if (document != null)
            {
                _paragraphIterator = document.getParagraphIterator();

                addTypeHandlers(document);
            }

            _paragraphsQueue = paragraphsQueue;
        }

        @Override
        public boolean hasNext()
        {
            // In queue mode this returns true every time, so a for-each loop over a queue runs
            // until next receives null from the queue and throws.
            XliffParagraphIterator paragraphIterator = getParagraphIterator();

            if (paragraphIterator != null)
            {
                return paragraphIterator.hasNext();
            }

            return true;
        }

        @Override
        public Iterator<XliffParagraph> iterator()
        {
            return this;
        }

        @Override
        public XliffParagraph next()
        {
            XliffParagraphIterator paragraphIterator = getParagraphIterator();
            NotificationBlockingQueue<XliffParagraph> paragraphsQueue = getParagraphsQueue();

            XliffParagraph paragraph = null;

            // Document mode: if Unmerge recorded an updated paragraph for this id, that one is
            // returned instead of the raw paragraph.
            if (paragraphIterator != null)
            {
                paragraph = paragraphIterator.next();
                String id = paragraph.getId();
                if (getUnmerge().isUpdated(id))
                {
                    paragraph = getUnmerge().getUpdatedParagraph(id);
                }
            }
            else
            {
                // Queue mode, used only when no document was given to the constructor.
                paragraph = paragraphsQueue.get();

                if (paragraph == null)
                {
                    throw new RuntimeException(Messages.getString("AbstractXliffAligner.0")); //$NON-NLS-1$
                }

                // The queue's document is known only once its first paragraph arrives, so its type
                // handlers are added here rather than in the constructor.
                if (isFirstParagarph())
                {
                    addTypeHandlers(paragraph.getDocument());

                    setFirstParagraph(false);
                }
            }

            paragraph.updateFEWhitespace();

            // A fresh converter per call keeps the pairing flag set below from carrying over to
            // paragraphs of other datatypes.
            PhantomTagConverter converter = new PhantomTagConverter();

            // Enhanced tag pairing is set only for Word datatypes. It follows the
            // word.extractTrackChanges option, which defaults to false. In queue mode the
            // datatype is taken from the paragraph's document.
            XliffDocument datatypeDocument = (getXliffDocument() != null) ? getXliffDocument() : paragraph.getDocument();

            // Example: datatype "docx" with word.extractTrackChanges=true turns pairing on;
            // "x-ms-excel" leaves the converter's own setting untouched.
            if (List.of(DOC, DOCX, MSWORD, XMSWORD).contains(datatypeDocument.getDatatype()))
            {
                converter.setEnhancedTagsPairing(getWordConfiguration().getBoolean("word.extractTrackChanges", false)); //$NON-NLS-1$
            }

            converter.unbreakIsolated(paragraph);

            return paragraph;
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        private XliffParagraphIterator getParagraphIterator()
        {
            return _paragraphIterator;
        }

        private NotificationBlockingQueue<XliffParagraph> getParagraphsQueue()
        {
            return _paragraphsQueue;
        }

        private boolean isFirstParagarph()
        {
            return _firstParagraph;
        }

        private void setFirstParagraph(boolean firstParagraph)
        {
            _firstParagraph = firstParagraph;
        }
    }

    /**
     * Datatype values compared with XliffDocument.getDatatype(). They serve as switch case labels
     * in loadXliffDocumentFilterConfiguration, so they must stay compile-time constants; the four
     * Word values share one branch there and in ParagraphIterator.next.
     */
    private static final String DOC = "doc"; //$NON-NLS-1$

    private static final String DOCX = "docx"; //$NON-NLS-1$

    private static final String MSWORD = "ms-word"; //$NON-NLS-1$

    private static final String XMSWORD = "x-ms-word"; //$NON-NLS-1$

    private static final String XMSEXCEL = "x-ms-excel"; //$NON-NLS-1$

    private static final String PPTX = "x-pptx"; //$NON-NLS-1$

    private static final String XMSPOWERPOINT = "x-ms-powerpoint"; //$NON-NLS-1$

    /**
     * Older option keys whose values are copied to the current hyperlink-text keys when those keys
     * are blank.
     */
    private static final String WORD_HYPERLINK_OLD = "word.translateHyperlink"; //$NON-NLS-1$

    private static final String POWERPOINT_HYPERLINK_OLD = "powerpoint.translateHyperlinks"; //$NON-NLS-1$

    private static final String POWERPOINT_HYPERLINK_OLD_2 = "powerpoint.translateHyperlinksText"; //$NON-NLS-1$

    /**
     * These configuration fields start as defaults from OfficeConfigurationHelper. Each is
     * replaced only when the document's embedded configuration for the matching datatype loads as
     * non-null.
     */
    private Configuration _wordConfiguration;

    private Configuration _excelConfiguration;

    private ExcelDocumentConfig _excelDocumentConfig;

    private Configuration _pptxConfiguration;

    private Configuration _powerpointConfiguration;

    private File _originalDocument;

    /**
     * Starts at 1 and is only handed to subclasses through getParagraphCounter.
     */
    private MutableInt _paragraphCounter;

    /**
     * Created by the initialize methods or lazily by the getters, whichever runs first.
     */
    private ParagraphIterator _paragraphIterator;

    private MultilingualParagraphIterator _multilingualParagraphIterator;

    /**
     * Null until initializeAligner runs; an iterator built earlier holds the value it saw at that
     * time.
     */
    private NotificationBlockingQueue<XliffParagraph> _paragraphQueue;

    private List<NotificationBlockingQueue<XliffParagraph>> _paragraphsQueues;

    private Locale _sourceLocale;

    private Locale _targetLocale;

    /**
     * Built by the multilingual constructor from the accepted documents, then replaced by
     * initializeMultilingualAligner from its info list.
     */
    private List<Locale> _targetLocales;

    /**
     * One map per worksheet configuration, in the iteration order of the worksheet map's values;
     * the key is a document index and the value is a position within a column's target-column
     * list.
     */
    private List<Map<Integer, Integer>> _multilingualAligningMaps;

    private XliffDocument _xliffDocument;

    private List<XliffDocument> _xliffDocuments;

    private XliffNotificationSupport _xliffNotificationSupport = new XliffNotificationSupport();

    private String _filtersVersion;

    /**
     * Used only in single-document mode; _unmerges holds the multilingual counterparts, one per
     * entry of _xliffDocuments in the same order.
     */
    private Unmerge _unmerge;

    private List<Unmerge> _unmerges;

    private Unmerge getUnmerge()
    {
        return _unmerge;
    }

    private List<Unmerge> getUnmerges()
    {
        return _unmerges;
    }

    /**
     * Every constructor path starts from these defaults, so later loading steps can replace them
     * selectively.
     */
    public AbstractXliffAligner()
    {
        _wordConfiguration = OfficeConfigurationHelper.createDefaultWordConfiguration();
        _excelConfiguration = OfficeConfigurationHelper.createDefaultExcelConfiguration();
        _excelDocumentConfig = new ExcelDocumentConfig();
        _pptxConfiguration = OfficeConfigurationHelper.createDefaultPptxConfiguration();
        _powerpointConfiguration = OfficeConfigurationHelper.createDefaultPowerPointConfiguration();
        _paragraphCounter = new MutableInt(1);
    }

    /**
     * The document must use hidden segments; otherwise it is rejected before any field is set.
     */
    public AbstractXliffAligner(XliffDocument xliffDocument)
    {
        this();

        if (!xliffDocument.useHiddenSegments())
        {
            throw new IllegalArgumentException(Messages.getString("AbstractXliffAligner.1")); //$NON-NLS-1$
        }

        _xliffDocument = xliffDocument;
        _sourceLocale = xliffDocument.getSourceLocale();
        _targetLocale = xliffDocument.getTargetLocale();
        _filtersVersion = xliffDocument.getFiltersVersion();

        // Configuration loads before unmerging, and the datatype decides which configuration field
        // is replaced.
        loadXliffDocumentFilterConfiguration(xliffDocument);

        unmergeXLiffDocument(getXliffDocument());
    }

    /**
     * Every document is checked for a target locale and hidden segments before anything is loaded.
     * Configuration comes from the first document only, so its datatype and its Excel worksheet
     * configuration govern the locale checks for all documents.
     */
    public AbstractXliffAligner(List<XliffDocument> xliffDocuments)
    {
        this();

        for (XliffDocument xliffDocument : xliffDocuments)
        {
            if (xliffDocument.getTargetLocale() == null)
            {
                String absolutePath = xliffDocument.getSourceXliffAbsolutePath();
                // The message shows only the part after the last "/", so "/work/in/de.xlf" gives
                // "de.xlf"; a path without "/" gives lastIndexOf -1, and the whole path is shown.
                String parsedName = absolutePath.substring(absolutePath.lastIndexOf("/") + 1, absolutePath.length());

                throw new RuntimeException(String.format(Messages.getString("AbstractXliffAligner.4"), parsedName)); //$NON-NLS-1$
            }

            if (!xliffDocument.useHiddenSegments())
            {
                throw new IllegalArgumentException(Messages.getString("AbstractXliffAligner.1")); //$NON-NLS-1$
            }
        }

        XliffDocument firstDocument = xliffDocuments.get(0);

        loadXliffDocumentFilterConfiguration(firstDocument);

        // Collects the locale code of every target column in every worksheet; duplicates collapse.
        Set<String> configTargetLocales = new HashSet<>();
        populateConfigTargetLocalesSet(configTargetLocales);

        // Either returns every document in input order or throws for the first document whose
        // locale isn't configured.
        List<XliffDocument> validXliffDocuments = alignXliffDocumentsWithConfiguration(xliffDocuments,
                                                                                       configTargetLocales);

        setMultilingualAligningMaps(makeMultilingualAligningMap(validXliffDocuments));

        // A separate list, so later changes to the caller's list don't affect this aligner.
        _xliffDocuments = new ArrayList<>(validXliffDocuments);
        _filtersVersion = firstDocument.getFiltersVersion();
        _sourceLocale = firstDocument.getSourceLocale();

        _targetLocales = new ArrayList<>();
        validXliffDocuments.forEach(xliffDocument -> {
            _targetLocales.add(xliffDocument.getTargetLocale());
        });

        unmergeXliffDocuments(getXliffDocuments());
    }

    /**
     * For each worksheet and each document index i, finds the first column whose target columns
     * include the document's locale (ignoring case) and records i mapped to j, the position of
     * that target column within the column's list. A document with no match in a worksheet gets no
     * entry there. Example: a column with target columns [fr, de] and documents [de, fr] gives
     * {0=1, 1=0}.
     */
    private List<Map<Integer, Integer>> makeMultilingualAligningMap(List<XliffDocument> validXliffDocuments)
    {
        List<Map<Integer, Integer>> multilingualAlignMaps = new ArrayList<>();

        for (WorksheetConfig worksheetConfig : getExcelDocumentConfig().getWorksheetConfigMap().values())
        {
            Map<Integer, Integer> multilingualAlignMap = new LinkedHashMap<>();

            for (int i = 0; i < validXliffDocuments.size(); i++)
            {
                // the first column holding a target column with the document's locale wins
                columns:
                for (ColumnConfig columnConfig : worksheetConfig.getColumns())
                {
                    for (int j = 0; j < columnConfig.getTargetColumns().size(); j++)
                    {
                        String documentLocale = validXliffDocuments.get(i).getTargetLocale().getCode();
                        String configLocale = columnConfig.getTargetColumns().get(j).getTargetLocale();

                        if (documentLocale.equalsIgnoreCase(configLocale))
                        {
                            multilingualAlignMap.put(i, j);
                            // The labelled break leaves both inner loops, so a later column with
                            // the same locale can't overwrite the first match.
                            break columns;
                        }
                    }
                }
            }

            multilingualAlignMaps.add(multilingualAlignMap);
        }

        return multilingualAlignMaps;
    }

    /**
     * Fills the given set in place and keeps locale codes in their configured case, which is why
     * callers compare with equalsIgnoreCase.
     */
    private void populateConfigTargetLocalesSet(Set<String> configTargetLocales)
    {
        getExcelDocumentConfig().getWorksheetConfigMap().values().forEach(worksheetConfig -> {
            worksheetConfig.getColumns().forEach(columnConfig -> {
                columnConfig.getTargetColumns().forEach(targetColumn -> {
                    configTargetLocales.add(targetColumn.getTargetLocale());
                });
            });
        });
    }

    /**
     * Keeps a document if its locale code equals any configured locale ignoring case, and continue
     * documents skips the throw. Example: "de-DE" matches a configured "de-de", while "it" against
     * {fr, de} throws with "it" in the message.
     */
    private List<XliffDocument> alignXliffDocumentsWithConfiguration(List<XliffDocument> xliffDocuments, Set<String> configTargetLocales)
    {
        List<XliffDocument> validXliffDocuments = new ArrayList<>();

        documents:
        for (XliffDocument xliffDocument : xliffDocuments)
        {
            String documentTargetLocale = xliffDocument.getTargetLocale().getCode();

            for (String configTargetLocale : configTargetLocales)
            {
                if (documentTargetLocale.equalsIgnoreCase(configTargetLocale))
                {
                    validXliffDocuments.add(xliffDocument);

                    continue documents;
                }
            }

            throw new RuntimeException(String.format(Messages.getString("AbstractXliffAligner.5"), documentTargetLocale)); //$NON-NLS-1$
        }

        return validXliffDocuments;
    }

    /**
     * Don't use this method. There is no way to merge configuration, so existing configuration file
     * will be used.
     * 
     * @param excelConfiguration
     */
    @Deprecated
    public void addExcelConfiguration(Configuration excelConfiguration)
    {
        // do nothing
    };

    /**
     * Don't use this method. There is no way to merge configuration, so existing configuration file
     * will be used.
     * 
     * @param pptConfiguration
     */
    @Deprecated
    public void addPptConfiguration(Configuration pptConfiguration)
    {
        // do nothing
    };

    /**
     * Don't use this method. There is no way to merge configuration, so existing configuration file
     * will be used.
     * 
     * @param pptxConfiguration
     */
    @Deprecated
    public void addPptxConfiguration(Configuration pptxConfiguration)
    {
        // do nothing
    }

    /**
     * Don't use this method. There is no way to merge configuration, so existing configuration file
     * will be used.
     * 
     * @param wordConfiguration
     */
    @Deprecated
    public void addWordConfiguration(Configuration wordConfiguration)
    {
        // do nothing
    }

    /**
     * Do alignment here. Iterating over the paragraphs is left to the implementation.
     * 
     * @exception Exception
     *                Your custom implementation of align and getting XliffParagraphs can throw
     *                exception.
     */
    public abstract void align()
        throws Exception;

    public Configuration getExcelConfiguration()
    {
        return _excelConfiguration;
    }

    public Configuration getPowerpointConfiguration()
    {
        return _powerpointConfiguration;
    }

    /**
     * Returns the same object as getPowerpointConfiguration, not the PPTX configuration.
     */
    @Deprecated
    public Configuration getPptConfiguration()
    {
        return this.getPowerpointConfiguration();
    }

    public Configuration getPptxConfiguration()
    {
        return _pptxConfiguration;
    }

    public Locale getSourceLocale()
    {
        return _sourceLocale;
    }

    /**
     * Set only by the single-document constructor and initializeAligner, so it is null in
     * multilingual mode unless initializeAligner also runs.
     */
    public Locale getTargetLocale()
    {
        return _targetLocale;
    }

    /**
     * Null in single-document mode.
     */
    protected List<Locale> getTargetLocales()
    {
        return _targetLocales;
    }

    /**
     * Null in single-document mode.
     */
    public List<Map<Integer, Integer>> getMultilingualAligningMaps()
    {
        return _multilingualAligningMaps;
    }

    public Configuration getWordConfiguration()
    {
        return _wordConfiguration;
    }

    public XliffDocument getXliffDocument()
    {
        return _xliffDocument;
    }

    public List<XliffDocument> getXliffDocuments()
    {
        return _xliffDocuments;
    }

    public XliffNotificationSupport getXliffNotificationSupport()
    {
        return _xliffNotificationSupport;
    }

    /**
     * Replaces any earlier iterator with one bound to the current document and the given queue;
     * the document takes precedence, so the queue is read only when the aligner was built without
     * a document. Locales and the filters version from info override those read from the document
     * in the constructor.
     */
    @Override
    public void initializeAligner(XliffAlignerInitializeInfo info, NotificationBlockingQueue<XliffParagraph> paragraphSource)
    {
        _originalDocument = info.getOriginalDocument();
        _paragraphQueue = paragraphSource;
        _paragraphIterator = new ParagraphIterator(getXliffDocument(), paragraphSource);
        _sourceLocale = info.getSourceLocale();
        _targetLocale = info.getTargetLocale();
        _filtersVersion = info.getFiltersVersion();
    }

    /**
     * Only the first info supplies the original document, the source locale and the filters
     * version, while every info adds its target locale in list order. An empty list fails at
     * get(0).
     */
    @Override
    public void initializeMultilingualAligner(List<XliffAlignerInitializeInfo> infoList,
            List<NotificationBlockingQueue<XliffParagraph>> paragraphsQueues)
    {
        XliffAlignerInitializeInfo firstXliffAlignerInfo = infoList.get(0);

        _originalDocument = firstXliffAlignerInfo.getOriginalDocument();
        _paragraphsQueues = paragraphsQueues;
        _multilingualParagraphIterator = new MultilingualParagraphIterator(getXliffDocuments(),
                                                                           paragraphsQueues);
        _sourceLocale = firstXliffAlignerInfo.getSourceLocale();

        _targetLocales = new ArrayList<>();

        infoList.forEach(xliffAlignerInitializeInfo -> {
            _targetLocales.add(xliffAlignerInitializeInfo.getTargetLocale());
        });

        _filtersVersion = firstXliffAlignerInfo.getFiltersVersion();
    }

    @Override
    public boolean initializeWithSkeleton()
    {
        return false;
    }

    /**
     * Listeners go to the same support object that getNotificationSupport returns.
     */
    @Override
    public void registerListener(XliffNotificationListener xliffNotificationListener)
    {
        getXliffNotificationSupport().registerListener(xliffNotificationListener);
    }

    @Override
    public void unregisterListener(XliffNotificationListener xliffNotificationListener)
    {
        getXliffNotificationSupport().unregisterListener(xliffNotificationListener);
    }

    /**
     * Aligned document will be saved in given file.
     * 
     * @param alignedDocument
     */
    public abstract void writeAlignedDocument(File alignedDocument);

    /**
     * Fills gaps in an embedded PPTX configuration: an option that is missing or blank gets a
     * default, and values already set are kept. For hyperlink text the current key wins, then
     * powerpoint.translateHyperlinks, then powerpoint.translateHyperlinksText, and finally true.
     * Example: only translateHyperlinksText="no" present gives Boolean.valueOf("no"), which is
     * false.
     */
    private void fixPptxFilterConfigurationOptions(Configuration xliffConfiguration)
    {
        String translateHiddenSlidesPptx = xliffConfiguration.getString("powerpoint.translateHiddenSlides", ""); //$NON-NLS-1$ //$NON-NLS-2$

        if (StringUtils.isBlank(translateHiddenSlidesPptx))
        {
            xliffConfiguration.setProperty("powerpoint.translateHiddenSlides", "true");//$NON-NLS-1$ //$NON-NLS-2$
        }

        String translateSlideContentPptx = xliffConfiguration.getString("powerpoint.translateSlideContent"); //$NON-NLS-1$

        if (StringUtils.isBlank(translateSlideContentPptx))
        {
            xliffConfiguration.setProperty("powerpoint.translateSlideContent", "true");//$NON-NLS-1$ //$NON-NLS-2$
        }

        String translateHyperlinks = xliffConfiguration.getString(POWERPOINT_HYPERLINK_OLD, ""); //$NON-NLS-1$
        String translateHyperlinksText = xliffConfiguration.getString(POWERPOINT_HYPERLINK_OLD_2, ""); //$NON-NLS-1$

        String translateHyperlinkText = xliffConfiguration.getString("powerpoint.translateHyperlinkText", ""); //$NON-NLS-1$ //$NON-NLS-2$

        if (StringUtils.isBlank(translateHyperlinkText))
        {
            if (StringUtils.isBlank(translateHyperlinks))
            {
                if (StringUtils.isBlank(translateHyperlinksText))
                {
                    xliffConfiguration.setProperty("powerpoint.translateHyperlinkText", "true");//$NON-NLS-1$ //$NON-NLS-2$
                }
                else
                {
                    xliffConfiguration.setProperty("powerpoint.translateHyperlinkText",
                                                   Boolean.valueOf(translateHyperlinksText));
                }
            }
            else
            {
                xliffConfiguration.setProperty("powerpoint.translateHyperlinkText",
                                               Boolean.valueOf(translateHyperlinks));
            }
        }

        // Moves the value of the old key to powerpoint.translateMasterSlides, overwriting any
        // value there. The old key is cleared, so a second pass over the same configuration
        // changes nothing.
        if (xliffConfiguration.containsKey("powerpoint.translateMasterSlidesPptx")) //$NON-NLS-1$
        {
            xliffConfiguration.setProperty("powerpoint.translateMasterSlides", //$NON-NLS-1$
                                           xliffConfiguration.getProperty("powerpoint.translateMasterSlidesPptx"));//$NON-NLS-1$
            xliffConfiguration.clearProperty("powerpoint.translateMasterSlidesPptx");//$NON-NLS-1$
        }

        String translateHyperlinkValue = xliffConfiguration.getString("powerpoint.translateHyperlinkValue", ""); //$NON-NLS-1$ //$NON-NLS-2$

        if (StringUtils.isBlank(translateHyperlinkValue))
        {
            xliffConfiguration.setProperty("powerpoint.translateHyperlinkValue", "false");//$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Defaults turn default font mapping on and custom mapping off, so custom font handling runs
     * only when a document sets powerpoint.customFontMapping itself.
     */
    private void fixPowerPointFilterConfigurationOptions(Configuration xliffConfiguration)
    {
        String defaultFontMappingPpt = xliffConfiguration.getString("powerpoint.defaultFontMapping", ""); //$NON-NLS-1$ //$NON-NLS-2$

        if (StringUtils.isBlank(defaultFontMappingPpt))
        {
            xliffConfiguration.setProperty("powerpoint.defaultFontMapping", "true");//$NON-NLS-1$ //$NON-NLS-2$
        }

        String customFontMappingPpt = xliffConfiguration.getString("powerpoint.customFontMapping", ""); //$NON-NLS-1$ //$NON-NLS-2$

        if (StringUtils.isBlank(customFontMappingPpt))
        {
            xliffConfiguration.setProperty("powerpoint.customFontMapping", "false");//$NON-NLS-1$ //$NON-NLS-2$
        }

    }

    /**
     * Same gap filling for Word keys: every default is false except hyperlink text and default
     * font mapping, which default to true. The old word.translateHyperlink value supplies
     * hyperlink text when the current key is blank.
     */
    private void fixWordFilterConfigurationOptions(Configuration xliffConfiguration)
    {
        String extractDropDownList = xliffConfiguration.getString("word.extractDropDownList", ""); //$NON-NLS-1$ //$NON-NLS-2$

        if (StringUtils.isBlank(extractDropDownList))
        {
            xliffConfiguration.setProperty("word.extractDropDownList", "false");//$NON-NLS-1$ //$NON-NLS-2$
        }

        String ignoreBilingualStyles = xliffConfiguration.getString("word.ignoreBiLingualStyles", ""); //$NON-NLS-1$ //$NON-NLS-2$

        if (StringUtils.isBlank(ignoreBilingualStyles))
        {
            xliffConfiguration.setProperty("word.ignoreBiLingualStyles", "false");//$NON-NLS-1$ //$NON-NLS-2$
        }

        String changeTablesDirection = xliffConfiguration.getString("word.changeTablesDirection", ""); //$NON-NLS-1$ //$NON-NLS-2$

        if (StringUtils.isBlank(changeTablesDirection))
        {
            xliffConfiguration.setProperty("word.changeTablesDirection", "false");//$NON-NLS-1$ //$NON-NLS-2$
        }

        String extractTextFieldContent = xliffConfiguration.getString("word.translateIncludeTextFields", ""); //$NON-NLS-1$ //$NON-NLS-2$

        if (StringUtils.isBlank(extractTextFieldContent))
        {
            xliffConfiguration.setProperty("word.translateIncludeTextFields", "false");//$NON-NLS-1$ //$NON-NLS-2$
        }

        String translateHyperlinks = xliffConfiguration.getString(WORD_HYPERLINK_OLD, ""); //$NON-NLS-1$
        String translateHyperlinksText = xliffConfiguration.getString("word.translateHyperlinkText", ""); //$NON-NLS-1$ //$NON-NLS-2$

        if (StringUtils.isBlank(translateHyperlinksText))
        {
            if (StringUtils.isBlank(translateHyperlinks))
            {
                xliffConfiguration.setProperty("word.translateHyperlinkText", "true");//$NON-NLS-1$ //$NON-NLS-2$
            }
            else
            {
                // Stores a Boolean object rather than a string; getBoolean reads either.
                xliffConfiguration.setProperty("word.translateHyperlinkText", Boolean.valueOf(translateHyperlinks));
            }
        }

        String translateHyperlinkValue = xliffConfiguration.getString("word.translateHyperlinkValue", ""); //$NON-NLS-1$ //$NON-NLS-2$

        if (StringUtils.isBlank(translateHyperlinkValue))
        {
            xliffConfiguration.setProperty("word.translateHyperlinkValue", "false");//$NON-NLS-1$ //$NON-NLS-2$
        }

        String defaultFontMapping = xliffConfiguration.getString("word.defaultFontMapping", ""); //$NON-NLS-1$ //$NON-NLS-2$

        if (StringUtils.isBlank(defaultFontMapping))
        {
            xliffConfiguration.setProperty("word.defaultFontMapping", "true");//$NON-NLS-1$ //$NON-NLS-2$
        }

        String customFontMapping = xliffConfiguration.getString("word.customFontMapping", ""); //$NON-NLS-1$ //$NON-NLS-2$

        if (StringUtils.isBlank(customFontMapping))
        {
            xliffConfiguration.setProperty("word.customFontMapping", "false");//$NON-NLS-1$ //$NON-NLS-2$
        }

        String extractFormFieldHelpTextValue = xliffConfiguration.getString("word.extractFormFieldHelpText", ""); //$NON-NLS-1$ //$NON-NLS-2$

        if (StringUtils.isBlank(extractFormFieldHelpTextValue))
        {
            xliffConfiguration.setProperty("word.extractFormFieldHelpText", "false");//$NON-NLS-1$ //$NON-NLS-2$
        }

    }

    /**
     * Reads the filter-configuration attribute from the document's configuration fetched with a
     * null converter. A blank value yields null, and the caller then keeps the current
     * ExcelDocumentConfig.
     */
    private ExcelDocumentConfig loadXliffDocumentExcelConfiguration(XliffDocument xliffDocument)
    {
        String xliffDocumentConfigurationString = xliffDocument.getConfiguration(null)
                .getString(XliffAttribute.FILTER_CONFIGURATION.attribute());
        ExcelDocumentConfig excelDocumentConfig = null;

        if (StringUtils.isNotBlank(xliffDocumentConfigurationString))
        {
            excelDocumentConfig = ExcelConfigurationProvider.loadExcelConfig(null, xliffDocumentConfigurationString);
        }

        return excelDocumentConfig;
    }

    /**
     * Each branch replaces its field only on a non-null load, so defaults survive when a document
     * carries no embedded configuration, and datatypes not listed change nothing.
     */
    private void loadXliffDocumentFilterConfiguration(XliffDocument xliffDocument)
    {
        Configuration loadedConfiguration = null;

        switch (xliffDocument.getDatatype())
        {
            case DOC:
            case DOCX:
            case MSWORD:
            case XMSWORD:
                loadedConfiguration = loadXliffDocumentWordConfiguration(xliffDocument);

                if (loadedConfiguration != null)
                {
                    setWordConfiguration(loadedConfiguration);
                }
                break;
            case XMSEXCEL:
                ExcelDocumentConfig loadedExcelDocumentConfig = loadXliffDocumentExcelConfiguration(xliffDocument);
                if (loadedExcelDocumentConfig != null)
                {
                    setExcelDocumentConfig(loadedExcelDocumentConfig);
                }

                break;
            case PPTX:
                loadedConfiguration = loadXliffDocumentPptxConfiguration(xliffDocument);

                if (loadedConfiguration != null)
                {
                    setPptxConfiguration(loadedConfiguration);
                }

                break;
            case XMSPOWERPOINT:
                loadedConfiguration = loadXliffDocumentPowerPointConfiguration(xliffDocument);

                if (loadedConfiguration != null)
                {
                    setPowerpointConfiguration(loadedConfiguration);
                }

            default:
                break;
        }
    }

    /**
     * Gap filling must come first: getBoolean on a key that doesn't exist throws in Commons
     * Configuration, and filling supplies powerpoint.customFontMapping before it is read.
     */
    private Configuration loadXliffDocumentPowerPointConfiguration(XliffDocument xliffDocument)
    {
        XliffSimpleConverter simpleConverter = new XliffSimpleConverter();
        Configuration xliffConfiguration = xliffDocument.getConfiguration(simpleConverter);

        if (xliffConfiguration != null)
        {
            fixPowerPointFilterConfigurationOptions(xliffConfiguration);

            FontUtils.initializeFontMappingFileKind(xliffConfiguration);

            if (xliffConfiguration.getBoolean("powerpoint.customFontMapping"))
            {
                handleCustomFontMapping(xliffConfiguration);
            }
        }

        return xliffConfiguration;
    }

    /**
     * PPTX configuration is only gap-filled; font-mapping setup runs only on the Word and
     * PowerPoint paths.
     */
    private Configuration loadXliffDocumentPptxConfiguration(XliffDocument xliffDocument)
    {
        XliffSimpleConverter simpleConverter = new XliffSimpleConverter();
        Configuration xliffConfiguration = xliffDocument.getConfiguration(simpleConverter);

        if (xliffConfiguration != null)
        {
            fixPptxFilterConfigurationOptions(xliffConfiguration);
        }

        return xliffConfiguration;
    }

    /**
     * Same order as the PowerPoint path, so word.customFontMapping exists before getBoolean reads
     * it. The character-spacing check then runs whether or not a configuration was obtained.
     */
    private Configuration loadXliffDocumentWordConfiguration(XliffDocument xliffDocument)
    {
        XliffSimpleConverter simple = new XliffSimpleConverter();
        Configuration xliffConfiguration = xliffDocument.getConfiguration(simple);

        if (xliffConfiguration != null)
        {
            fixWordFilterConfigurationOptions(xliffConfiguration);

            FontUtils.initializeFontMappingFileKind(xliffConfiguration);

            if (xliffConfiguration.getBoolean("word.customFontMapping"))
            {
                handleCustomFontMapping(xliffConfiguration);
            }
        }

        OfficeConfigurationHelper.checkCharacterSpacingNormalization(xliffConfiguration);

        return xliffConfiguration;
    }

    /**
     * Gathers every key under "word.customFontMapping." or "powerpoint.customFontMapping.". The
     * trailing dot keeps the on/off flag key itself out. Each value is split into a list, and all
     * are passed in key order to CustomFontsMap.initialize.
     */
    private void handleCustomFontMapping(Configuration xliffConfiguration)
    {
        Iterator<String> incomingKeys = xliffConfiguration.getKeys();

        Map<String, LinkedList<Object>> customFontMappingConfigEntries = new LinkedHashMap<>();

        while (incomingKeys.hasNext())
        {
            String incomingKey = incomingKeys.next();

            if (incomingKey.startsWith("word.customFontMapping.") || //$NON-NLS-1$
                incomingKey.startsWith("powerpoint.customFontMapping.")) //$NON-NLS-1$
            {
                LinkedList<Object> locales = parseValue(xliffConfiguration.getProperty(incomingKey));
                customFontMappingConfigEntries.put(incomingKey, locales);
            }
        }

        CustomFontsMap.initialize(customFontMappingConfigEntries);
    }

    /**
     * Splits on commas without trimming: "Arial,de,fr" gives [Arial, de, fr], and "a, b" gives "a"
     * and " b".
     */
    private LinkedList<Object> parseValue(Object localesAsConfigValue)
    {
        return new LinkedList<Object>(Arrays.asList(((String) localesAsConfigValue).split(",")));
    }

    private void setPowerpointConfiguration(Configuration powerpointConfiguration)
    {
        _powerpointConfiguration = powerpointConfiguration;
    }

    private void setPptxConfiguration(Configuration pptxConfiguration)
    {
        _pptxConfiguration = pptxConfiguration;
    }

    private void setWordConfiguration(Configuration wordConfiguration)
    {
        _wordConfiguration = wordConfiguration;
    }

    /**
     * The Unmerge is kept so ParagraphIterator can swap in updated paragraphs by id.
     */
    private void unmergeXLiffDocument(XliffDocument xliffDocument)
    {
        _unmerge = new Unmerge();
        _unmerge.unmergeXliffDocument(xliffDocument);
    }

    /**
     * One Unmerge per document in the same order, because MultilingualParagraphIterator looks them
     * up by document index.
     */
    private void unmergeXliffDocuments(List<XliffDocument> xliffDocuments)
    {
        _unmerges = new ArrayList<>();

        for (XliffDocument xliffDocument : xliffDocuments)
        {
            Unmerge unmerge = new Unmerge();
            unmerge.unmergeXliffDocument(xliffDocument);

            _unmerges.add(unmerge);
        }
    }

    /**
     * Registers the type handlers the concrete filter needs for aligning the given document.
     * 
     * @param xliffDocument
     */
    protected abstract void addTypeHandlers(XliffDocument xliffDocument);

    public ExcelDocumentConfig getExcelDocumentConfig()
    {
        return _excelDocumentConfig;
    }

    protected String getFiltersVersion()
    {
        return _filtersVersion;
    }

    /**
     * Same object as getXliffNotificationSupport.
     */
    protected XliffNotificationSupport getNotificationSupport()
    {
        return _xliffNotificationSupport;
    }

    protected File getOriginalDocument()
    {
        return _originalDocument;
    }

    protected MutableInt getParagraphCounter()
    {
        return _paragraphCounter;
    }

    /**
     * Built on the first call from the current document and queue. Before initializeAligner the
     * queue is null, and the iterator keeps that null, which matters only in queue mode;
     * initializeAligner replaces the iterator anyway.
     */
    protected ParagraphIterator getParagraphIterator()
    {
        if (_paragraphIterator == null)
        {
            _paragraphIterator = new ParagraphIterator(getXliffDocument(), getParagraphQueue());
        }

        return _paragraphIterator;
    }

    /**
     * Built lazily like getParagraphIterator, capturing whatever document list and queues exist at
     * the first call.
     */
    protected MultilingualParagraphIterator getMultipleParagraphIterator()
    {
        if (_multilingualParagraphIterator == null)
        {
            _multilingualParagraphIterator = new MultilingualParagraphIterator(getXliffDocuments(),
                    getParagraphsQueues());
        }

        return _multilingualParagraphIterator;
    }

    protected NotificationBlockingQueue<XliffParagraph> getParagraphQueue()
    {
        return _paragraphQueue;
    }

    protected List<NotificationBlockingQueue<XliffParagraph>> getParagraphsQueues()
    {
        return _paragraphsQueues;
    }

    /**
     * The locale checks and aligning maps were computed in the multilingual constructor from the
     * configuration then in place, and a later replacement doesn't recompute them.
     */
    protected void setExcelDocumentConfig(ExcelDocumentConfig excelDocumentConfig)
    {
        _excelDocumentConfig = excelDocumentConfig;
    }

    private void setMultilingualAligningMaps(List<Map<Integer, Integer>> multilingualAligningMaps)
    {
        _multilingualAligningMaps = multilingualAligningMaps;
    }
}
