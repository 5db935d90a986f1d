package org.brarimex.filters3.framemaker2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.framemaker2.configuration.MifConfiguration;
import org.brarimex.filters3.framemaker2.configuration.RegexContainer;
import org.brarimex.filters3.framemaker2.elements.MifObject;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.xliff.DefaultXliffBuilder;
import org.brarimex.foundation3.xliff.XliffBuilder;
import org.brarimex.foundation3.xliff.XliffSimpleConverter;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReader;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReaderCallback;
import org.brarimex.foundation3.xliff.filters.XliffWriter;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.notification.XliffNotification;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.notification.XliffNotificationSupport;
import org.brarimex.foundation3.xliff.notification.XliffNotificationUtils;

/**
 * Given a {@link Document} object, this class provides in-memory
 * representation of its references as translatable content.
 */
public class DocumentWriter implements XliffWriter, XliffParagraphReader, XliffNotification {

    /**
     * This adapter routes iterator pushes to DocumentWriter's private methods without exposing
     * them publicly.
     */
    class DocumentWriterCallbackImpl implements DocumentWriterCallback {

	@Override
	public void endParagraph() {
	    DocumentWriter.this.endParagraph();
	}

	@Override
	public void write(MifObject mifObject) {
	    DocumentWriter.this.writeMifObject(mifObject);
	}
    }

    private static final String TEMP_XLIFF_FILE_NAME = "tempMifXliffFile"; //$NON-NLS-1$

    private Document _document;
    private DocumentWriterCallback _documentWriterCallback;
    private Log _logger = LogFactory.getLog(DocumentWriter.class);
    private MifConfiguration _mifConfiguration;
    private MifObjectWriter _objectWriter;

    /**
     * _paragraphs, _paragraphAfter and _firstParagraph only valid when
     * XliffParagraphReader is used to handle paragraphs.
     */
    private XliffParagraph[] _paragraphs = new XliffParagraph[3];
    private int _paragraphAfter = 0;
    private boolean _firstParagraph;

    private XliffNotificationSupport _notificationSupport;
    private Locale _sourceLocale;
    private Locale _targetLocale;
    private File _tempXliffFile;
    private XliffDocument _tempXliffDocument;
    private XliffBuilder _xliffBuilder;
    private XliffDocument _xliffDocument;
    private XliffParagraphReaderCallback _readerCallback;

    public DocumentWriter() {
	// This creates no document, so setTargetLocale and write need a Document supplied in some
	// other way, such as through initializeReader.
	this(null, Locale.US, TEMP_XLIFF_FILE_NAME);
    }

    public DocumentWriter(Document document, Locale sourceLocale, String filePath) {
	_document = document;
	_sourceLocale = sourceLocale;
	_xliffBuilder = new DefaultXliffBuilder(sourceLocale, filePath, "mif"); //$NON-NLS-1$
	_documentWriterCallback = new DocumentWriterCallbackImpl();
	_mifConfiguration = new MifConfiguration();
	_notificationSupport = new XliffNotificationSupport();
    }

    /**
     * Sets the MIF configuration options which specify when a
     * {@link MifObject} should be considered translatable content.
     * 
     * @param configuration
     *            configuration turning on or off the support for MIF
     *            {@link MifObject} types and regular expressions.
     */
    public void addConfiguration(Configuration configuration) {
	getMifConfiguration().importApacheCommonsConfiguration(configuration);
    }

    /**
     * Sets the MIF configuration options which specify when a
     * {@link MifObject} should be considered translatable content.
     * 
     * @param mifConfiguration
     *            configuration turning on or off the support for MIF
     *            {@link MifObject} types and regular expressions.
     */
    public void addConfiguration(MifConfiguration mifConfiguration) {
	// A null configuration keeps the current one. A non-null one replaces it entirely rather than
	// merging.
	if (mifConfiguration != null) {
	    setMifConfiguration(mifConfiguration);
	}
    }

    /**
     * The temp XLIFF document is disposed before its file is deleted. A failed delete is rethrown
     * unchecked.
     */
    public void closeReader() {
	XliffDocument tempXliffDocument = getTempXliffDocument();
	if (tempXliffDocument != null) {
	    tempXliffDocument.dispose();
	}
	File tempXliffFile = getTempXliffFile();
	if (tempXliffFile != null && tempXliffFile.exists()) {
	    try {
		FileUtils.forceDelete(tempXliffFile);
	    } catch (IOException e) {
		throw new RuntimeException(e);
	    }
	}
    }

    /**
     * Gets the in-memory representation of the XLIFF document which consists of
     * MIF translatable content.
     * <p>
     * Note that you should first call {@link #save(File targetFile)} before
     * calling this method.
     * 
     * @return an in-memory representation of an XLIFF document.
     */
    public XliffDocument getXliffDocument() {
	// This stays null until save() has run, and only a log entry hints at that.
	if (_xliffDocument == null) {
	    _logger.info(Messages.getString("DocumentWriter.0")); //$NON-NLS-1$
	}
	return _xliffDocument;
    }

    /**
     * _readerCallback is not set here, so reader mode only starts once startReader is called.
     * _firstParagraph is also not set here.
     */
    public void initializeReader(File inputFile, Configuration config, Locale sourceLocale) {
	_sourceLocale = sourceLocale;
	_xliffBuilder = new DefaultXliffBuilder(sourceLocale, inputFile.getAbsolutePath(), "mif"); //$NON-NLS-1$
	try {
	    _document = new Document(inputFile);
	} catch (FileNotFoundException | MifParseException e1) {
	    throw new RuntimeException(e1);
	}

	getMifConfiguration().importApacheCommonsConfiguration(config);

	File tempXliffFile;
	try {
	    // A null suffix lets the JDK use its default ".tmp" suffix. The file is created empty in
	    // the system temp directory.
	    tempXliffFile = File.createTempFile(TEMP_XLIFF_FILE_NAME, null);
	} catch (IOException e) {
	    throw new RuntimeException(e);
	}
	_tempXliffFile = tempXliffFile;
    }

    public void registerListener(XliffNotificationListener notificationListener) {
	getNotificationSupport().registerListener(notificationListener);
    }

    /**
     * Writes an XLIFF file with translatable content of MIF document to the
     * target file specified.
     * 
     * @param targetFile
     *            XLIFF file to store the translatable content.
     */
    public void save(File targetFile) {
	XliffBuilder xliffBuilder = getXliffBuilder();

	Locale targetLocale = getTargetLocale();
	if (targetLocale != null) {
	    xliffBuilder.setTargetLocale(targetLocale);
	}
	// Put filters version in a xliff <note>
	xliffBuilder.addFiltersVersion(FiltersVersionUtils.CURRENT_FILTERS_VERSION);
	xliffBuilder.addFiltersConfiguration(getMifConfiguration().exportAsApacheCommonsConfiguration(),
		new XliffSimpleConverter());
	// Output saved here is marked as not mergeable.
	xliffBuilder.setCanMerge(false);

	xliffBuilder.save(targetFile);

	// The saved file is re-read from disk, so getXliffDocument reflects what was actually written.
	XliffDocument document = new XliffDocument(targetFile);
	setXliffDocument(document);
    }

    /**
     * Sets the target locale of the XLIFF document which will be created.
     * Languages not supported by the MIF document version throw
     * {@link UnsupportedLanguageException}.
     * 
     * @param targetLocale
     *            locale specifying the target language options to write to the
     *            XLIFF document.
     */
    public void setTargetLocale(Locale targetLocale) throws UnsupportedLanguageException {
	// A null locale is ignored and keeps any previous target, so it never clears it.
	if (targetLocale == null) {
	    return;
	}
	// The locale is checked against the document's MIF version, so a Document must already be set
	// or this call fails.
	if (!MifFileVersionHelper.supportsLanguage(getDocument(), targetLocale)) {
	    throw new UnsupportedLanguageException(String.format(Messages.getString("DocumentWriter.1"), //$NON-NLS-1$
		    targetLocale.toString(), getDocument().getDocumentVersion()));
	}
	_targetLocale = targetLocale;
    }

    /**
     * This method starts reading using the provided reader callback.
     * 
     * @param readerCallback
     *            reader callback to be used during read operation.
     */
    public void startReader(XliffParagraphReaderCallback readerCallback) {
	_readerCallback = readerCallback;
	setFirstParagraph(true);
    }

    public void unregisterListener(XliffNotificationListener notificationListener) {
	getNotificationSupport().unregisterListener(notificationListener);
    }

    /**
     * Walks the {@link Document} and converts its text flows, which satisfy a
     * {@link MifConfiguration}, to translatable content.
     */
    public void write() {
	write(null);
    }

    /**
     * Walks the {@link Document} and converts its text flows, which satisfy a
     * {@link MifConfiguration}, to translatable content.
     * 
     * @param paragraphsPerPage
     *            number of paragraphs per page of the XLIFF builder, or null to
     *            keep the builder's setting.
     */
    public void write(Integer paragraphsPerPage) {
	XliffNotificationSupport notificationSupport = getNotificationSupport();
	try {
	    // Listener failures are only logged, so a faulty listener never stops the conversion.
	    XliffNotificationUtils.notifyStart(notificationSupport);
	} catch (Exception e) {
	    _logger.error(e);
	}
	Document document = getDocument();
	if (paragraphsPerPage != null) {
	    getXliffBuilder().setParagraphsPerPage(paragraphsPerPage);
	}
	// The thread-local filters version is cleared before iterating, so the version checks in
	// FiltersVersionUtils all see null and return false for this thread.
	FiltersVersionUtils.setFiltersVersion(null);
	MifConfiguration mifConfiguration = getMifConfiguration();
	// The regex is pushed into the static RegexContainer before iteration starts, because the
	// iterator and object writer are built after this point.
	RegexContainer.setRegex(mifConfiguration.getRegex());
	// A new object writer is built on each write() so it picks up any configuration set since
	// construction.
	initObjectWriter();
	DocumentContentIterator documentIterator = DocumentContentIteratorFactory.getDocumentContentIterator(document,
		getDocumentWriterCallback(), mifConfiguration);
	documentIterator.iterate();
	if (_readerCallback != null) {
	    handleXliffParagraphReaderCallback(null);
	}
	try {
	    XliffNotificationUtils.notifyEnd(notificationSupport);
	} catch (Exception e) {
	    _logger.error(e);
	}
    }

    private void endParagraph() {
	MifObjectWriter objectWriter = getObjectWriter();

	TranslatableContentBuilder.TranslatableContent translatableContent = objectWriter.getTranslatableContent();
	// Empty content is dropped, but the object writer is still reset so the next paragraph starts
	// fresh.
	if (!translatableContent.isEmpty()) {
	    handleTranslatableContent(translatableContent);
	}

	objectWriter.reset();
    }

    /**
     * Returns the given {@link Document}.
     * 
     * @return the MIF {@link Document} to parse to XLIFF.
     */
    private Document getDocument() {
	return _document;
    }

    /**
     * Returns the callback that this {@link DocumentWriter} implements.
     * <p>
     * This interface works with a private implementation of
     * {@link DocumentWriterCallback}.
     * 
     * @see DocumentWriterCallbackImpl
     * @return the callback for this class
     */
    private DocumentWriterCallback getDocumentWriterCallback() {
	return _documentWriterCallback;
    }

    /**
     * Returns the {@link MifConfiguration} configured to parse the given
     * {@link Document}.
     * 
     * @return the configuration of this {@link DocumentWriter}.
     */
    private MifConfiguration getMifConfiguration() {
	return _mifConfiguration;
    }

    /**
     * Gets the notification support for this Document Writer.
     * 
     * @return the notification support tied to this Document Writer.
     */
    private XliffNotificationSupport getNotificationSupport() {
	return _notificationSupport;
    }

    /**
     * Returns the {@link MifObjectWriter} for this {@link DocumentWriter}.
     * 
     * @return the object writer collecting translatable content.
     */
    private MifObjectWriter getObjectWriter() {
	return _objectWriter;
    }

    /**
     * Gets the index of paragraphAfter.
     * 
     * @return the index representing the paragraphAfter within the reader.
     */
    private int getParagraphAfter() {
	return _paragraphAfter;
    }

    /**
     * Gets the current state for the paragraphs array.
     * 
     * @return the paragraph array.
     */
    private XliffParagraph[] getParagraphs() {
	return _paragraphs;
    }

    /**
     * Gets the source language options to use when writing the source XLIFF
     * document.
     * 
     * @return locale for source content.
     */
    private Locale getSourceLocale() {
	return _sourceLocale;
    }

    /**
     * Gets the target language options to use when writing the source XLIFF
     * document.
     * 
     * @return locale for target translations.
     */
    private Locale getTargetLocale() {
	return _targetLocale;
    }

    /**
     * Gets the temporary XliffDocument which can be disposed once the reader is
     * closed.
     * 
     * @return temporary XLIFF document which will be disposed.
     */
    private XliffDocument getTempXliffDocument() {
	return _tempXliffDocument;
    }

    /**
     * Gets the temporary file which can be disposed once the reader is closed.
     * 
     * @return temporary file for XLIFF document which will be deleted.
     */
    private File getTempXliffFile() {
	return _tempXliffFile;
    }

    private XliffBuilder getXliffBuilder() {
	return _xliffBuilder;
    }

    private void handleTranslatableContent(TranslatableContentBuilder.TranslatableContent translatableContent) {
	XliffBuilder xliffBuilder = getXliffBuilder();
	// With a reader callback set, paragraphs are streamed to the callback instead of being
	// accumulated in the builder for save().
	if (_readerCallback != null) {
	    // On the first paragraph in reader mode, a placeholder empty paragraph is saved to the
	    // temp file. This gives later XliffParagraph objects a backing temp XliffDocument to
	    // attach to.
	    if (isFirstParagraph()) {
		xliffBuilder.addParagraph(XliffParagraph.createEmptyXliffParagraph());
		xliffBuilder.save(getTempXliffFile());
		setTempXliffDocument(xliffBuilder.getXliffDocument());
	    }
	    XliffDocument tempXliffDocument = getTempXliffDocument();
	    XliffParagraph newXliffParagraph = new XliffParagraph(translatableContent, tempXliffDocument);
	    handleXliffParagraphReaderCallback(newXliffParagraph);
	} else {
	    xliffBuilder.addParagraph(translatableContent);
	}
    }

    /**
     * Instantiates the MifObjectWriter responsible for writing primitive MIF
     * text as translatable content.
     */
    private void initObjectWriter() {
	_objectWriter = new MifObjectWriter(getMifConfiguration());
    }

    private boolean isFirstParagraph() {
	return _firstParagraph;
    }

    private void setFirstParagraph(boolean firstParagraph) {
	_firstParagraph = firstParagraph;
    }

    private void setMifConfiguration(MifConfiguration mifConfiguration) {
	_mifConfiguration = mifConfiguration;
    }

    private void setParagraphAfter(int paragraphAfter) {
	_paragraphAfter = paragraphAfter;
    }

    private void setParagraphs(XliffParagraph[] paragraphs) {
	_paragraphs = paragraphs;
    }

    private void setTempXliffDocument(XliffDocument document) {
	_tempXliffDocument = document;
    }

    private void setXliffDocument(XliffDocument document) {
	_xliffDocument = document;
    }

    /**
     * Handles the passing of {@link XliffParagraph} objects to the
     * {@link XliffParagraphReaderCallback}
     * 
     * @param nextParagraph
     *            next paragraph to send to callback
     */
    protected void handleXliffParagraphReaderCallback(XliffParagraph nextParagraph) {
	int paragraphAfter = getParagraphAfter();
	XliffParagraph[] paragraphs = getParagraphs();
	boolean firstParagraph = isFirstParagraph();

	// The three slots form a ring indexed by _paragraphAfter. Current is the slot one behind after
	// and before is two behind, e.g. after=0 gives current=2 and before=1, since (0+2)%3=2 and
	// (2+2)%3=1.
	int paragraphCurrent = ((paragraphAfter + 2) % 3);
	int paragraphBefore = ((paragraphCurrent + 2) % 3);

	paragraphs[paragraphAfter] = nextParagraph;

	// The first paragraph is only stored, not sent, so each callback is one paragraph behind. For
	// the very first delivery the "before" slot is still null.
	if (firstParagraph) {
	    setFirstParagraph(false);
	} else {
	    _readerCallback.handleXliffParagraph(paragraphs[paragraphBefore], paragraphs[paragraphCurrent],
		    paragraphs[paragraphAfter]);
	}

	// This advances the ring so the next paragraph overwrites the oldest slot. The sequence is 0,
	// 1, 2, 0, and so on.
	setParagraphAfter((paragraphAfter + 1) % 3);
    }

    /**
     * Writes MIF objects to the {@link MifObjectWriter}.
     * 
     * @param mifObject
     *            MIF object to append to translatable content.
     */
    void writeMifObject(MifObject mifObject) {
	getObjectWriter().write(mifObject);
    }
}
