/*
 * Extracts translatable text from an Aspose Word Document into an XLIFF builder, or streams it
 * paragraph by paragraph to a reader callback. initializeReader loads the file, counts its
 * paragraphs, merges configuration and creates a temporary XLIFF file; startReader stores the
 * callback and then runs write. write sends start and end notifications, loads the optional regex,
 * checks bookmarks and track changes, then runs a properties iterator (if enabled) and a content
 * iterator, giving each iterator this writer. The inner callbacks turn collected word objects into
 * translatable content. A null reader callback sends that content to the builder; otherwise a
 * three-slot ring buffer supplies the previous, current and next paragraph.
 */
package org.brarimex.filters3.msoffice.word;

import com.aspose.words.Document;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.brarimex.filters3.msoffice.AbstractXliffWriter;
import org.brarimex.filters3.msoffice.common.AsposeFactory;
import org.brarimex.filters3.msoffice.common.FiltersVersion;
import org.brarimex.filters3.msoffice.common.LoggerUtils;
import org.brarimex.filters3.msoffice.common.OfficeConfigurationConverterImpl;
import org.brarimex.filters3.msoffice.strategy.OfficeConfigurationHelper;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.xliff.XliffBuilder;
import org.brarimex.foundation3.xliff.XliffConfigurationConverter;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReaderCallback;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationSupport;
import org.brarimex.foundation3.xliff.notification.XliffNotificationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for converting Word documents
 */
public class WordDocumentWriter extends AbstractXliffWriter {

    /**
     * Shared sink for translatable content. In reader mode, _paragraphAfter is the slot for the
     * next paragraph, the slot before it (mod 3) holds the current paragraph and the one before
     * that holds the previous paragraph.
     */
    protected abstract class AbstractWordWriterCallback implements
            WordWriterCallback {

        // ring buffer of the previous, current and following paragraph
        private XliffParagraph[] _paragraphs = new XliffParagraph[3];
        /**
         * Cycles 0, 1, 2, 0 as paragraphs arrive.
         */
        private int _paragraphAfter = 0;
        /**
         * Stays true until the first paragraph reaches the reader path. It triggers the one-time
         * setup of the temporary XLIFF document and suppresses the first callback, which would
         * have no next paragraph yet.
         */
        private boolean _firstParagraph = true;

        public AbstractWordWriterCallback() {
            super();
        }

        /**
         * Flushes the last buffered paragraph with a null next paragraph. Example: with A, B and C
         * in slots 0, 1 and 2, after is 0, current is 2 and previous is 1, giving (B, C, null).
         * With only A, this gives (null, A, null). With no paragraphs, all three arguments are
         * null.
         */
        @Override
        public void handleXliffParagraphReaderCallback() {
            XliffParagraphReaderCallback callback = getReaderCallback();
            if (callback != null) {
                final int paragraphAfter = getParagraphAfter();
                final XliffParagraph[] paragraphs = getParagraphs();
                // Adding 2 before the modulo steps back one slot without producing a negative
                // index.
                final int currentParagraph = (paragraphAfter + 2) % 3;
                final int previousParagraph = (currentParagraph + 2) % 3;
                callback.handleXliffParagraph(
                        paragraphs[previousParagraph],
                        paragraphs[currentParagraph], null);
            }
        }

        private int getParagraphAfter() {
            return _paragraphAfter;
        }

        private XliffParagraph[] getParagraphs() {
            return _paragraphs;
        }

        private boolean isFirstParagraph() {
            return _firstParagraph;
        }

        private void setFirstParagraph(boolean firstParagraph) {
            _firstParagraph = firstParagraph;
        }

        private void setParagraphAfter(int paragraphAfter) {
            _paragraphAfter = paragraphAfter;
        }

        /**
         * With a reader callback, content becomes an XliffParagraph tied to the temporary document
         * and enters the ring buffer. Without one, content is appended to the builder after a
         * progress check, and a maximum length is added where it applies.
         */
        protected void handleTranslatableContent(
                TranslatableContentBuilder.TranslatableContent translatableContent)
                throws XliffNotificationException {

            if (_logger.isDebugEnabled()) {
                LoggerUtils.logWritingContent(_logger, translatableContent);
            }

            XliffParagraphReaderCallback callback = getReaderCallback();

            XliffBuilder builder = getXliffBuilder();

            if (callback != null) {
                // The builder gets an empty paragraph and is saved to the temporary file once.
                // setTempXliffDocument therefore runs before getTempXliffDocument is first read
                // just below.
                if (isFirstParagraph()) {
                    builder.addParagraph(XliffParagraph
                            .createEmptyXliffParagraph());
                    builder.save(getTempXliffFile());
                    setTempXliffDocument(builder.getXliffDocument());
                }

                final XliffDocument xliffDocument = getTempXliffDocument();
                final XliffParagraph paragraph = new XliffParagraph(
                        translatableContent, xliffDocument);
                handleXliffParagraphReaderCallback(callback, paragraph);
            } else {

                // If the notification throws, the error is logged and continueProcess stays false,
                // so interrupt receives true, just as when a listener declines to continue.
                boolean continueProcess = false;
                try {
                    continueProcess = XliffNotificationUtils.notifyTransaltable(
                            getNotificationSupport(),
                            builder.getParagraphCount());
                } catch (Exception e) {
                    _logger.error(e.getMessage(), e);
                }
                XliffNotificationUtils.interrupt(!continueProcess);

                final XliffParagraph paragraph = builder
                        .addParagraph(translatableContent);

                fillParagraphAttributes(paragraph, translatableContent);
            }
        }


        private void fillParagraphAttributes(XliffParagraph paragraph, final TranslatableContentBuilder.TranslatableContent content) {
            addMaxLengthForFormFieldHelpTextParagraphs(paragraph, content);
        }

        /**
         * Content containing both markers ends with 255, because that setter runs second.
         */
        private void addMaxLengthForFormFieldHelpTextParagraphs(XliffParagraph paragraph, final TranslatableContentBuilder.TranslatableContent content) {
            if(content.getContent().contains("x-formFieldStatusBar")) {
                paragraph.setMaxlen(138);
            }

            if(content.getContent().contains("x-formFieldHelpText")) {
                paragraph.setMaxlen(255);
            }
        }

        /**
         * Stores the paragraph in the oldest slot and reports the triple centred on the paragraph
         * before it. Trace: A goes to slot 0 with no call. B goes to slot 1, giving (null, A, B).
         * C goes to slot 2, giving (A, B, C). D overwrites slot 0, giving (B, C, D). Previous and
         * current are computed before the store, but neither index equals the slot being written.
         */
        protected void handleXliffParagraphReaderCallback(
                XliffParagraphReaderCallback callback, XliffParagraph paragraph) {
            final int paragraphAfter = getParagraphAfter();
            final XliffParagraph[] paragraphs = getParagraphs();
            boolean firstParagraph = isFirstParagraph();
            final int currentParagraph = (paragraphAfter + 2) % 3;
            final int previousParagraph = (currentParagraph + 2) % 3;

            paragraphs[paragraphAfter] = paragraph;
            if (firstParagraph) {
                setFirstParagraph(false);
            } else {
                callback.handleXliffParagraph(paragraphs[previousParagraph],
                        paragraphs[currentParagraph], paragraphs[paragraphAfter]);
            }
            setParagraphAfter((paragraphAfter + 1) % 3);
        }
    }

    /**
     * Writes body content. Each translatable WordObjects group becomes at most one translatable
     * content, and groups that are not translatable are skipped.
     */
    protected class WordDocumentContentWriterCallback extends
            AbstractWordWriterCallback {

        protected WordDocumentContentWriterCallback() {
            super();
        }

        @Override
        public void startParagraph(int currentParagraph)
                throws XliffNotificationException {
            boolean continueProcess = false;
            try {
                // Progress is currentParagraph out of the total counted when the document was
                // loaded. A failed notification leaves continueProcess false and interrupts, as in
                // handleTranslatableContent.
                continueProcess = XliffNotificationUtils.notifyPercentage(
                        getNotificationSupport(), currentParagraph, getNumberOfParagraphs());
            } catch (Exception e) {
                _logger.error(e.getMessage(), e);
            }
            XliffNotificationUtils.interrupt(!continueProcess);
        }

        @Override
        public void write(WordObjects paragraphObjects)
                throws XliffNotificationException {
            if (paragraphObjects.isTranslatable()) {

                WordObjectWriter wordObjectWriter = new WordTranslatableObjectWriter();
                wordObjectWriter.setSourceLocale(getSourceLocale());
                wordObjectWriter.setWriterCallback(this);
                wordObjectWriter.setRegex(getRegexPattern());

                for (WordObject paragraphObject : paragraphObjects
                        .getWordObjects()) {

                    if (_logger.isDebugEnabled()) {
                        _logger.debug(String.format(
                                Messages.getString("WordDocumentWriter.0"), //$NON-NLS-1$
                                paragraphObject.getObjectType().name()));
                    }

                    // Any exception from one object is rethrown wrapped in a RuntimeException, so
                    // this method declares only XliffNotificationException.
                    try {
                        wordObjectWriter.writeObject(paragraphObject);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }

                // Flushes text still pending in the object writer, so that the group's content is
                // read only after all its objects have been written.
                wordObjectWriter.handleRemainingText();

                TranslatableContentBuilder.TranslatableContent content = wordObjectWriter.getTranslatableContent();
                if (content != null) {
                    handleTranslatableContent(content);
                }
            }
        }
    }

    /**
     * Writes document properties: each object becomes its own content, with no regex set and no
     * progress reporting per paragraph.
     */
    protected class WordDocumentPropertiesWriterCallback extends
            AbstractWordWriterCallback {

        protected WordDocumentPropertiesWriterCallback() {
            super();
        }

        @Override
        public void startParagraph(int currentParagraph)
                throws XliffNotificationException {
            // do nothing
        }

        @Override
        public void write(WordObjects wordObjects) throws Exception {

            WordObjectWriter wordObjectWriter = new WordTranslatableObjectWriter();
            wordObjectWriter.setSourceLocale(getSourceLocale());
            wordObjectWriter.setWriterCallback(this);

            TranslatableContentBuilder.TranslatableContent content;
            for (WordObject wordObject : wordObjects.getWordObjects()) {

                wordObjectWriter.writeObject(wordObject);

                content = wordObjectWriter.getTranslatableContent();
                if (content != null) {
                    handleTranslatableContent(content);
                }

                // Reset after each object so the next property's content does not include this
                // one's text.
                wordObjectWriter.reset();
            }
        }
    }

    private static final Logger _logger = LoggerFactory
            .getLogger(WordDocumentWriter.class);

    /**
     * Serves both as the temp file prefix and as the original file name given by the no-argument
     * constructor.
     */
    private static final String TEMP_XLIFF_FILE_NAME = "tempWordXliffFile"; //$NON-NLS-1$

    protected static String getDatatype() {
        return "ms-word"; //$NON-NLS-1$
    }

    private Document _document;

    /**
     * Denominator for progress percentages. It stays 0 when the constructor receives a null
     * document and initializeReader has not run.
     */
    private int _numberOfParagraphs;

    /**
     * Null unless word.regex is non-empty. It is passed to each content object writer.
     */
    private Pattern _regexPattern;
    /**
     * Null selects builder mode in handleTranslatableContent, and non-null selects reader mode.
     */
    private XliffParagraphReaderCallback _readerCallback;

    /**
     * Uses the US locale and a placeholder name. The document must come later from
     * initializeReader or setDocument before write runs.
     */
    public WordDocumentWriter() {
        super(Locale.US, TEMP_XLIFF_FILE_NAME, getDatatype());
    }

    public WordDocumentWriter(Document document, Locale sourceLocale,
            String originalFileName) {
        super(sourceLocale, originalFileName, getDatatype());
        this._document = document;
        if (document != null) {
            this._numberOfParagraphs = WordUtils.countParagraphs(document);
        }
    }

    public Document getDocument() {
        return _document;
    }

    /**
     * Order matters: the document must exist before its paragraphs are counted, and the temporary
     * XLIFF file must be set before reader-mode content saves to it. Each IOException is rethrown
     * unchecked.
     */
    public void initializeReader(File inputFile, Configuration config,
            Locale sourceLocale) {
        this.setSourceLocale(sourceLocale);

        InputStream stream;
        try {
            stream = new FileInputStream(inputFile);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        final AsposeFactory factory = new AsposeFactory();
        // The Aspose license is read from the classpath root before the document instance is
        // created.
        factory.setWordLicenseFile(WordDocumentWriter.class
                .getResourceAsStream("/aspose.license"));
        Document document = factory.createDocumentInstance(stream);

        try {
            stream.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        int numberOfParagraphs = WordUtils.countParagraphs(document);
        setNumberOfParagraphs(numberOfParagraphs);

        setDocument(document);

        // Combines the caller's configuration with the word configuration that write later reads
        // for word.regex and word.translateDocumentProperties.
        OfficeConfigurationHelper.addConfiguration(getWordConfiguration(),
                config);

        File tempXliffFile;
        try {
            tempXliffFile = File.createTempFile(TEMP_XLIFF_FILE_NAME, null);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        setTempXliffFile(tempXliffFile);
    }

    /**
     * The callback is stored before write, because each piece of content checks it to choose its
     * path. A notification exception comes back as a RuntimeException.
     */
    public void startReader(XliffParagraphReaderCallback callback) {
        _readerCallback = callback;
        try {
            write();
        } catch (XliffNotificationException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void write() throws XliffNotificationException {
        write(null);
    }

    /**
     * A null paragraphsPerPage leaves the builder's existing setting unchanged.
     */
    public void write(Integer paragraphsPerPage)
            throws XliffNotificationException {

        XliffConfigurationConverter wordConfConv = new OfficeConfigurationConverterImpl();

        XliffNotificationSupport notificationSupport = getNotificationSupport();

        try {
            XliffNotificationUtils.notifyStart(notificationSupport);
        } catch (Exception e) {
            _logger.error(e.getMessage(), e);
        }

        Document document = getDocument();

        if (paragraphsPerPage != null) {
            getXliffBuilder().setParagraphsPerPage(paragraphsPerPage);
        }

        Configuration wordConfiguration = getWordConfiguration();
        loadRegex(wordConfiguration);

        // A bookmark check failure is wrapped with a message, while checkTrackChanges is not
        // wrapped here.
        try {
            WordUtils.checkBookmarks(wordConfiguration, document);
        } catch (Exception e) {
            throw new RuntimeException(Messages
                    .getString("WordDocumentWriter.4"), e); //$NON-NLS-1$
        }
        WordUtils.checkTrackChanges(wordConfiguration, document);

        // Properties are written before content, so property paragraphs precede body paragraphs. A
        // notification exception removes the builder's temporary data and propagates unchanged,
        // and any other exception is wrapped.
        try {
            writeDocumentProperties();
            writeDocumentContent();

        } catch (XliffNotificationException e) {
            getXliffBuilder().removeTemporaryData();
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(Messages
                    .getString("WordDocumentWriter.3"), e); //$NON-NLS-1$
        }

        // Runs only after both passes succeed.
        getXliffBuilder().addFiltersConfiguration(wordConfiguration,
                wordConfConv);

        try {
            XliffNotificationUtils.notifyEnd(notificationSupport);
        } catch (Exception e) {
            _logger.error(e.getMessage(), e);
        }
    }

    private Pattern getRegexPattern() {
        return _regexPattern;
    }

    /**
     * An empty word.regex leaves _regexPattern as it was, which is null unless an earlier call set
     * it.
     */
    private void loadRegex(Configuration wordConfiguration) {
        String regex = wordConfiguration.getString("word.regex");
        if (!regex.isEmpty()) {
            _regexPattern = Pattern.compile(regex);
        }
    }

    private void setNumberOfParagraphs(int numberOfParagraphs) {
        _numberOfParagraphs = numberOfParagraphs;
    }

    private void writeDocumentContent() throws Exception {
        Document document = getDocument();

        // Table style formatting becomes direct formatting on the document itself before it is
        // iterated.
        document.expandTableStylesToDirectFormatting();

	    // FiltersVersion is static state, and WordFootnoteHandlerFactory also reads it when
	    // choosing a footnote handler.
	    FiltersVersion.setFiltersVersion(null);

        WordDocumentIterator iterator = WordDocumentIteratorFactory.createWordIterator(this, null,
                WordDocumentIteratorType.DOCUMENT_CONTENT_ITERATOR,
                getWordConfiguration(), getSourceLocale(), ConversionType.EXTRACTION,
                document);
        iterator.iterate(document);
    }

    /**
     * Runs only when word.translateDocumentProperties is true, which defaults to false.
     */
    private void writeDocumentProperties() throws Exception {

        Configuration configuration = getWordConfiguration();

        if (configuration.getBoolean("word.translateDocumentProperties", false)) {
            Document document = getDocument();

		    FiltersVersion.setFiltersVersion(null);

            WordDocumentIterator iterator = WordDocumentIteratorFactory.createWordIterator(this, null,
                    WordDocumentIteratorType.DOCUMENT_PROPERTIES_ITERATOR,
                    configuration, getSourceLocale(), ConversionType.EXTRACTION, document);
            iterator.iterate(document);
        }
    }

    protected int getNumberOfParagraphs() {
        return _numberOfParagraphs;
    }

    protected XliffParagraphReaderCallback getReaderCallback() {
        return _readerCallback;
    }

    protected void setDocument(Document document) {
        _document = document;
    }
}
