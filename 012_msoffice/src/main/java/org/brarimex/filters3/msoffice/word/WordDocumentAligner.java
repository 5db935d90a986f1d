/*
 * Writes translations held in an XLIFF document back into an Aspose Words document, then saves the
 * result. align() sends a start notification and, when paragraphs arrive through a queue, reloads
 * the original document. It then checks bookmarks and track changes and aligns document properties
 * (only when configured) before body content, each through a factory-built iterator that receives
 * this aligner. The inner callbacks take groups of WordObjects; each translatable group or
 * property takes the next XliffParagraph from the shared paragraph iterator and replays its
 * segments' text holders. Shared state is the document, the paragraph count used for progress and
 * one segment counter.
 */
package org.brarimex.filters3.msoffice.word;

import com.aspose.words.ControlChar;
import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.OoxmlSaveOptions;
import com.aspose.words.RtfSaveOptions;
import com.aspose.words.Run;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.msoffice.AbstractXliffAligner;
import org.brarimex.filters3.msoffice.common.AsposeFactory;
import org.brarimex.filters3.msoffice.common.FiltersVersion;
import org.brarimex.filters3.msoffice.common.FontUtils;
import org.brarimex.filters3.msoffice.common.OfficeGroupPlaceable;
import org.brarimex.filters3.msoffice.common.OfficeGroupPlaceableType;
import org.brarimex.filters3.msoffice.common.OfficeUnderlinedPlaceableType;
import org.brarimex.filters3.msoffice.common.SymbolPlaceableType;
import org.brarimex.filters3.msoffice.common.XliffUtils;
import org.brarimex.filters3.msoffice.htmlpreview.HtmlPreviewAbortException;
import org.brarimex.filters3.msoffice.word.fields.FormFieldHelpKeyHandler;
import org.brarimex.filters3.msoffice.word.fields.FormFieldStatusBarHandler;
import org.brarimex.filters3.msoffice.word.fields.HyperlinkValueHandler;
import org.brarimex.filters3.msoffice.word.placeables.CommentPlaceableType;
import org.brarimex.filters3.msoffice.word.placeables.EndnotePlaceableType;
import org.brarimex.filters3.msoffice.word.placeables.EquationPlaceableType;
import org.brarimex.filters3.msoffice.word.placeables.FootnotePlaceableType;
import org.brarimex.filters3.msoffice.word.placeables.FormFieldHelpKeyPlaceableType;
import org.brarimex.filters3.msoffice.word.placeables.FormFieldStatusBarPlaceableType;
import org.brarimex.filters3.msoffice.word.placeables.HiddenPlaceableType;
import org.brarimex.filters3.msoffice.word.placeables.HyperlinkValuePlaceableType;
import org.brarimex.filters3.msoffice.word.placeables.SdtItemPlaceableType;
import org.brarimex.filters3.msoffice.word.placeables.SdtPlaceableType;
import org.brarimex.filters3.msoffice.word.placeables.SdtPreselectedItemPlaceableType;
import org.brarimex.filters3.msoffice.word.placeables.SdtTitlePlaceableType;
import org.brarimex.filters3.msoffice.word.placeables.SmartTagPlaceableType;
import org.brarimex.filters3.msoffice.word.placeables.SpecialCharPlaceableType;
import org.brarimex.filters3.msoffice.word.placeables.WordBookmarkPlaceableType;
import org.brarimex.filters3.msoffice.word.placeables.WordFieldPlaceableType;
import org.brarimex.filters3.msoffice.word.placeables.WordFontBorderPlaceableType;
import org.brarimex.filters3.msoffice.word.placeables.WordRegexPlaceableType;
import org.brarimex.filters3.msoffice.word.placeables.WordShapePlaceableType;
import org.brarimex.filters3.msoffice.word.placeables.WordTextInputPlaceableType;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.codeset.LCID;
import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.placeables.BreakPlaceable;
import org.brarimex.foundation3.placeables.FontFormatInfo;
import org.brarimex.foundation3.placeables.RevisionPlaceableType;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationSupport;
import org.brarimex.foundation3.xliff.notification.XliffNotificationUtils;
import org.brarimex.foundation3.xliff.placeables.XliffPlaceableTypeHandler;

public class WordDocumentAligner extends AbstractXliffAligner {

	/**
	 * Inner classes that encapsulate logic for aligning document content and
	 * document properties.
	 */

	protected abstract class AbstractWordAlignerCallback implements WordAlignerCallback {

		/**
		 * Unsimplifies the segment first so that its text holders are returned in full placeable
		 * form. Returns the target's holders, or the source's when the target is null or empty. An
		 * untranslated segment therefore writes its source text back unchanged.
		 */
		public Iterator<TextHolder> getTextHolderIterator(XliffSegment segment) {
			segment.unsimplify();

			XliffTarget target = segment.getTarget();
			XliffSource source = segment.getSource();

			Iterator<TextHolder> textHolderIterator;
			// Example: a segment with source "Hello" and an empty target yields an iterator over
			// the source holders, so "Hello" is aligned.
			if ((target == null) || target.isEmpty()) {
				textHolderIterator = source.getTextHolderIterator();
			} else {
				textHolderIterator = target.getTextHolderIterator();
			}
			return textHolderIterator;
		}

		/**
		 * Default is a no-op; the content callback overrides it to report progress.
		 */
		@Override
		public void startParagraph(int currentParagraph) throws XliffNotificationException {
			// noop
		}

		/**
		 * Hook called twice per segment, before and after its text holders are handled, both times
		 * with the same counter value. Package-private, so only subclasses in this package can
		 * override it.
		 */
		void insertSegmentUrl(XliffSegment xliffSegment, DocumentBuilder documentBuilder, int segmentOrdinalNumber) {
			// noop
		}

		/**
		 * No-op by default, so the shared segment counter stays at 0 unless a subclass overrides
		 * this hook.
		 */
		void incrementSegmentCounter(MutableInt segmentCounter, XliffSegment segment) {
			// noop
		}

		@Override
		public Locale getTargetLocale() {
			// Delegates to the enclosing aligner, so every callback uses the same target locale.
			return WordDocumentAligner.this.getTargetLocale();
		}
	}

	// -------------------------------------------------
	// Document Content Aligner Callback
	// -------------------------------------------------

	protected class DocumentContentAlignerCallback
			extends
				AbstractWordAlignerCallback {
		/**
		 * Bound to the document given to the constructor; its cursor is moved to the first word
		 * object of each translatable group before text is inserted.
		 */
		private DocumentBuilder _documentBuilder;
		private HyperlinkValueHandler _hyperlinkValueHandler;
		private FormFieldStatusBarHandler _formFieldStatusBarHandler;
		private FormFieldHelpKeyHandler _formFieldHelpKeyHandler;
		private StructuredDocumentTagHandler _structuredDocumentTagHandler;
		private SmartTagsHandler _smartTagsHandler;
		private ShapeHandler _shapeHandler;
		private WordLanguageHelper _wordLanguageHelper;
		/**
		 * Font-mapping flags are read once at construction and handed to every per-group aligner.
		 */
		private boolean _defaultFontMapping;
		private boolean _customFontMapping;

		/**
		 * The handlers built here are reused for every group. getBoolean without a default throws
		 * if either font-mapping key is missing from the Word configuration.
		 */
		public DocumentContentAlignerCallback(Document document) throws Exception {
			super();
			_documentBuilder = new DocumentBuilder(document);
			_wordLanguageHelper = new WordLanguageHelper();
			_hyperlinkValueHandler = new HyperlinkValueHandler(getWordConfiguration());
			_formFieldStatusBarHandler = new FormFieldStatusBarHandler(getWordConfiguration());
			_formFieldHelpKeyHandler = new FormFieldHelpKeyHandler(getWordConfiguration());
			_structuredDocumentTagHandler = StructuredDocumentTagHandlerFactory.getHandler();
			_smartTagsHandler = new SmartTagsHandler();
			_shapeHandler = new ShapeHandler();
			_defaultFontMapping = getWordConfiguration().getBoolean("word.defaultFontMapping");
			_customFontMapping = getWordConfiguration().getBoolean("word.customFontMapping");

		}

		/**
		 * Only translatable groups take a paragraph, one each, from the shared paragraph iterator.
		 * The order of translatable groups must therefore match the order of XLIFF paragraphs; an
		 * exhausted iterator makes next() throw.
		 */
		@Override
		public void align(WordObjects translatableObjects) throws XliffNotificationException {
			if (translatableObjects.isTranslatable()) {
				XliffParagraph translatable = getParagraphIterator().next();

				DocumentBuilder documentBuilder = getDocumentBuilder();

				StructuredDocumentTagHandler structuredDocumentTagHandler = getStructuredDocumentTagHandler();

				// A fresh aligner is obtained and initialised for each group, but the handlers and
				// builder it receives are shared across groups.
				WordTranslatableObjectAligner translatableObjectAligner = TranslatableObjectAlignerFactory
						.getTranslatableObjectAligner();

				translatableObjectAligner.init(documentBuilder, getSourceLocale(), getTargetLocale(),
						getWordLanguageHelper(), getHyperlinkValueHandler(), getFormFieldStatusBarHandler(),
						getFormFieldHelpKeyHandler(), structuredDocumentTagHandler, getSmartTagsHandler(),
						getShapeHandler());

				List<WordObject> wordObjects = translatableObjects.getWordObjects();

				// The same font format seeds both the default and the current font info, so
				// alignment starts from the formatting of the group's first usable run.
				FontFormatInfo current = defaultFontFormat(wordObjects);
				translatableObjectAligner.setDefaultFontFormatInfo(current);
				translatableObjectAligner.setCurrentFontFormatInfo(current);

				translatableObjectAligner.setDefaultFontMappingApplication(_defaultFontMapping);
				translatableObjectAligner.setCustomFontMappingApplication(_customFontMapping);

				// do not handle SdtItem translation for XLIFF alignment
				structuredDocumentTagHandler.setHandleSdtItem(false);

				// The cursor is moved to the group before the target locale is applied, so the
				// bidi and locale settings land on the paragraph where text will be inserted.
				// Checked exceptions are wrapped as RuntimeException.
				try {
					WordUtils.moveToFirst(documentBuilder, wordObjects);
					handleTargetLocale(documentBuilder);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}

				MutableInt segmentCounter = WordDocumentAligner.this.getSegmentCounter();

				// Each segment takes the same steps in order: choose the text holders, call the
				// URL hook, align the holders, call the hook again, then increment the counter.
				Iterator<?> iterator = translatable.getSegmentsIterator().iterator();
				while (iterator.hasNext()) {
					XliffSegment segment = (XliffSegment) iterator.next();

					Iterator<TextHolder> textHolderIterator = getTextHolderIterator(segment);

					insertSegmentUrl(segment, documentBuilder, segmentCounter.intValue());

					try {
						iterateTextHolders(textHolderIterator, wordObjects, documentBuilder, translatableObjectAligner);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}

					insertSegmentUrl(segment, documentBuilder, segmentCounter.intValue());

					incrementSegmentCounter(segmentCounter, segment);
				}

				// The original nodes are removed only after every segment of the paragraph has
				// been replayed, since the aligner reads from this same word object list while
				// inserting.
				try {
					WordUtils.removeAlignedNodes(wordObjects);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}

		public ShapeHandler getShapeHandler() {
			return _shapeHandler;
		}

		public StructuredDocumentTagHandler getStructuredDocumentTagHandler() {
			return _structuredDocumentTagHandler;
		}

		/**
		 * Reports progress as paragraph index over total paragraphs. If the notification throws,
		 * the error is logged and the flag stays false, so a false return and a failure both pass
		 * true to interrupt.
		 */
		@Override
		public void startParagraph(int currentParagraph) throws XliffNotificationException {
			boolean continuteProcess = false;
			try {
				continuteProcess = XliffNotificationUtils.notifyPercentage(getNotificationSupport(), currentParagraph,
						getNumberOfParagraphs());
			} catch (Exception e) {
				_logger.error(e);
			}
			XliffNotificationUtils.interrupt(!continuteProcess);
		}

		/**
		 * Walks the objects until it reaches a run or run item whose text, with character 0x000B
		 * removed, is non-empty, or a hidden-text object. The empty check uses fall-through: a
		 * non-empty run drops into the HIDDEN_TEXT case and breaks out of the switch. Example: a
		 * run with only 0x000B, then hidden text h, then run "Hi" gives h's font. When no run-type
		 * object exists, the builder's current font is used.
		 */
		private FontFormatInfo defaultFontFormat(List<WordObject> translatableObjects) {
			Run run = null;

			for (WordObject translatableObject : translatableObjects) {
				switch (translatableObject.getObjectType()) {
					case RUN_ITEM :
					case RUN :
						run = translatableObject.getRun();
						String cleanRunText = XliffUtils.removeInvalidCharacters(run.getText(),
								Arrays.asList((char) 0x000B));
						if (StringUtils.isEmpty(cleanRunText)) {
							continue;
						}
					case HIDDEN_TEXT :
						run = translatableObject.getRun();
						break;
					default :
						continue;
				}

				if (run != null) {
					break;
				}
			}

			if (run != null) {
				return WordUtils.createFontFormatInfo(run.getFont(), getSourceLocale());
			}

			return WordUtils.createFontFormatInfo(getDocumentBuilder().getFont(), getSourceLocale());
		}

		private DocumentBuilder getDocumentBuilder() {
			return _documentBuilder;
		}

		private HyperlinkValueHandler getHyperlinkValueHandler() {
			return _hyperlinkValueHandler;
		}

		private FormFieldStatusBarHandler getFormFieldStatusBarHandler() {
			return _formFieldStatusBarHandler;
		}

		private FormFieldHelpKeyHandler getFormFieldHelpKeyHandler() {
			return _formFieldHelpKeyHandler;
		}

		private SmartTagsHandler getSmartTagsHandler() {
			return _smartTagsHandler;
		}

		/**
		 * Does nothing when the target locale is null. Otherwise it sets paragraph bidi from the
		 * locale's RTL flag and stores the locale's LCID in exactly one font slot. RTL locales use
		 * LocaleIdBi, far-east and Vietnamese locales use LocaleIdFarEast, and all others use
		 * LocaleId.
		 */
		private void handleTargetLocale(DocumentBuilder documentBuilder) throws Exception {
			Locale targetLocale = getTargetLocale();
			if (targetLocale != null) {
				boolean isBiDirectional = targetLocale.isRTL();
				documentBuilder.getCurrentParagraph().getParagraphFormat().setBidi(isBiDirectional);

				int microsoftCode = LCID.getLocaleId(targetLocale);
				if (isBiDirectional) {
					documentBuilder.getFont().setLocaleIdBi(microsoftCode);
				} else if (targetLocale.isFarEast() || targetLocale.isVietnamese()) {
					documentBuilder.getFont().setLocaleIdFarEast(microsoftCode);
				} else {
					documentBuilder.getFont().setLocaleId(microsoftCode);
				}

				// Font bidi is kept equal to paragraph bidi so that runs inserted here follow the
				// paragraph direction.
				documentBuilder.getFont().setBidi(isBiDirectional);
			}
		}

		/**
		 * Flattens group placeables depth-first: a group is never passed to the aligner itself,
		 * only its children, in order. Nested groups recurse, so a group inside a group is
		 * unwrapped the same way.
		 */
		@SuppressWarnings("unchecked")
		private void iterateTextHolders(Iterator<TextHolder> textHolderIterator, List<WordObject> translatableObjects,
				DocumentBuilder documentBuilder, WordTranslatableObjectAligner translatableObjectAligner)
				throws Exception {

			while (textHolderIterator.hasNext()) {
				TextHolder textHolder = textHolderIterator.next();

				boolean isOfficeGroupPlaceable = textHolder instanceof OfficeGroupPlaceable;
				// Groups are not logged because only their children reach the aligner.
				if (_logger.isDebugEnabled() && !isOfficeGroupPlaceable) {
					logTextHolder(textHolder);
				}

				if (isOfficeGroupPlaceable) {
					OfficeGroupPlaceable officeGroupPlaceable = (OfficeGroupPlaceable) textHolder;
					Iterator<TextHolder> groupChildrens = officeGroupPlaceable.getPlaceableIterator();
					iterateTextHolders(groupChildrens, translatableObjects, documentBuilder, translatableObjectAligner);
				} else {
					translatableObjectAligner.align(textHolder, translatableObjects);
				}
			}
		}

		/**
		 * Logs each holder's text and class with a message pattern from the resource bundle, only
		 * when debug logging is on.
		 */
		private void logTextHolder(TextHolder textHolder) {
			_logger.debug(String.format(Messages.getString("WordDocumentAligner.12"), //$NON-NLS-1$
					textHolder.getText(), textHolder.getClass()));
		}

		WordLanguageHelper getWordLanguageHelper() {
			return _wordLanguageHelper;
		}
	}

	// -------------------------------------------------
	// Document Properties Aligner Callback
	// -------------------------------------------------

	protected class DocumentPropertiesAlignerCallback
			extends
				AbstractWordAlignerCallback {
		/**
		 * Accumulates the translated text of one document property across all of its segments; it
		 * is replaced by a new buffer after each property is written.
		 */
		private StringBuffer _translationBuffer;

		public DocumentPropertiesAlignerCallback() {
			super();
			initializeTranslationBuffer();
		}

		/**
		 * Each word object here stands for one document property and takes its own XLIFF
		 * paragraph. The number of properties must not exceed the remaining paragraphs.
		 */
		@Override
		public void align(WordObjects translatableObjects) throws XliffNotificationException {
			if (translatableObjects.isTranslatable()) {
				for (WordObject translatableWordObject : translatableObjects.getWordObjects()) {
					XliffParagraph paragraph = getParagraphIterator().next();

					MutableInt segmentCounter = WordDocumentAligner.this.getSegmentCounter();

					Iterator<?> iterator = paragraph.getSegmentsIterator().iterator();
					while (iterator.hasNext()) {
						XliffSegment segment = (XliffSegment) iterator.next();

						Iterator<TextHolder> textHolderIterator = getTextHolderIterator(segment);

						// No document builder is passed because properties have no position in the
						// document body.
						insertSegmentUrl(segment, null, segmentCounter.intValue());

						try {
							collectTranslation(textHolderIterator);
						} catch (Exception e) {
							throw new RuntimeException(e);
						}

						insertSegmentUrl(segment, null, segmentCounter.intValue());

						incrementSegmentCounter(segmentCounter, segment);
					}

					// Writes the whole joined text as the property value, then starts a new buffer
					// so the next property does not inherit this text.
					translatableWordObject.getDocumentProperty().setValue(getTranslationBuffer().toString());
					resetTranslationBuffer();
				}
			}
		}

		private void appendToTranslationBuffer(String textToAppend) {
			getTranslationBuffer().append(textToAppend);
		}

		/**
		 * Plain text holders are appended as they are. Break placeables are mapped by type name to
		 * Word control characters, and any other typed placeable, or a break of an unlisted type,
		 * adds nothing. Example: "Hello", an "lb" break and "World" give "Hello" +
		 * ControlChar.LINE_BREAK + "World".
		 */
		private void collectTranslation(Iterator<TextHolder> textHolderIterator) {
			while (textHolderIterator.hasNext()) {
				TextHolder textHolder = textHolderIterator.next();

				if (textHolder instanceof TypedPlaceable) {
					TypedPlaceable placeable = (TypedPlaceable) textHolder;

					if (placeable instanceof BreakPlaceable) {
						String incomingPlaceableType = placeable.getType().getType();
						if (incomingPlaceableType.equals("lb")) {
							appendToTranslationBuffer(ControlChar.LINE_BREAK);
						} else if (incomingPlaceableType.equals("pb")) {
							appendToTranslationBuffer(ControlChar.PAGE_BREAK);
						} else if (incomingPlaceableType.equals("x-non-break-hyphen")) {
							appendToTranslationBuffer(String.valueOf('\u001e'));
						} else if (incomingPlaceableType.equals("x-optional-hyphen")) {
							appendToTranslationBuffer(String.valueOf('\u001f'));
						} else if (incomingPlaceableType.equals("x-section")) {
							appendToTranslationBuffer(ControlChar.SECTION_BREAK);
						} else if (incomingPlaceableType.equals("x-tab")) {
							appendToTranslationBuffer(ControlChar.TAB);
						} else if (incomingPlaceableType.equals("x-linefeed")) {
							appendToTranslationBuffer(ControlChar.LINE_FEED);
						} else if (incomingPlaceableType.equals("x-paragraphBreak")) {
							appendToTranslationBuffer(ControlChar.PARAGRAPH_BREAK);
						} else if (incomingPlaceableType.equals("x-columnBreak")) {
							appendToTranslationBuffer(ControlChar.COLUMN_BREAK);
						} else if (incomingPlaceableType.equals("x-non-breaking-space")) {
							appendToTranslationBuffer(ControlChar.NON_BREAKING_SPACE);
						}
					}
				} else {
					appendToTranslationBuffer(textHolder.getText());
				}
			}
		}

		private StringBuffer getTranslationBuffer() {
			return _translationBuffer;
		}

		/**
		 * Reset is done by allocating a new buffer rather than clearing the old one.
		 */
		private void initializeTranslationBuffer() {
			_translationBuffer = new StringBuffer();
		}

		private void resetTranslationBuffer() {
			initializeTranslationBuffer();
		}
	}

	/**
	 * One logger shared by the aligner and its inner callbacks.
	 */
	private static final Log _logger = LogFactory.getLog(WordDocumentAligner.class);

	/**
	 * Compared case-insensitively against the output file extension in writeAlignedDocument to
	 * pick the save format.
	 */
	public static final String FLAT_OPC_XML = "xml";

	public static final String RTF = "rtf";

	/**
	 * Denominator for progress percentages; it is set by the constructor and recomputed by setUp
	 * when the document is reloaded.
	 */
	private int _numberOfParagraphs;
	/**
	 * Shared by both callbacks through getSegmentCounter. It starts at 0 and changes only through
	 * incrementSegmentCounter overrides.
	 */
	private MutableInt _segmentCounter = new MutableInt(0);
	private Document _wordDocument;

	/**
	 * Leaves the document null and the paragraph count 0; align loads the document only when a
	 * paragraph queue is present.
	 */
	public WordDocumentAligner() {
	}

	/**
	 * Counts paragraphs once here for progress reporting.
	 */
	public WordDocumentAligner(Document wordDocument, XliffDocument xliffDocument) {
		super(xliffDocument);
		_wordDocument = wordDocument;
		_numberOfParagraphs = WordUtils.countParagraphs(wordDocument);
	}

	/**
	 * Step order matters: the queue-driven reload comes first so that the checks and alignment see
	 * the loaded document, and properties are aligned before content. The end notification is sent
	 * only when no exception escapes.
	 */
	@Override
	public void align() throws XliffNotificationException {
		XliffNotificationSupport notificationSupport = getNotificationSupport();
		XliffNotificationUtils.notifyStart(notificationSupport);

		Configuration wordConfiguration = getWordConfiguration();
		Document document = getWordDocument();

		NotificationBlockingQueue<XliffParagraph> paragraphsQueue = getParagraphQueue();
		try {

			// paragraphs come from a queue: load the original document here
			if (paragraphsQueue != null) {

				setUp();
				// Re-read because the local variable still holds the document from before setUp.
				document = getWordDocument();

			}

			try {
				// A bookmark check failure is wrapped with a localized message; checkTrackChanges
				// runs only after it succeeds.
				WordUtils.checkBookmarks(wordConfiguration, document);
			} catch (Exception e) {
				throw new RuntimeException(Messages.getString("WordDocumentAligner.13"), e); //$NON-NLS-1$
			}

			WordUtils.checkTrackChanges(wordConfiguration, document);

			// align document properties and content
			try {
				alignDocumentProperties();

				alignDocumentContent();
			} catch (XliffNotificationException ex) {
				throw ex;
			} catch (HtmlPreviewAbortException e) {
				throw e;
			} catch (Exception ex) {
				throw new RuntimeException(Messages.getString("WordDocumentAligner.11"), ex); //$NON-NLS-1$
			}
		} finally {
			// consumerDone runs even on failure, so the queue is told this consumer has finished
			// in every case.
			if (paragraphsQueue != null) {
				paragraphsQueue.consumerDone();
			}
		}

		XliffNotificationUtils.notifyEnd(notificationSupport);
	}

	public Document getWordDocument() {
		return _wordDocument;
	}

	@Override
	public void writeAlignedDocument(File documentFile) {

		try {

			// Example: "out.RTF" matches RTF ignoring case and is saved with RtfSaveOptions;
			// "out.xml" is saved with the flat OPC OOXML options; any other name relies on Aspose
			// choosing the format from the extension.
			if (RTF.equalsIgnoreCase(FilenameUtils.getExtension(documentFile.getName()))) {
				RtfSaveOptions saveOptions = new RtfSaveOptions();
				saveOptions.setExportImagesForOldReaders(false);

				getWordDocument().save(documentFile.getAbsolutePath(), saveOptions);
			} else if (FLAT_OPC_XML.equalsIgnoreCase(FilenameUtils.getExtension(documentFile.getName()))) {

				// 24: flat OPC save format
				OoxmlSaveOptions ooxmlSaveOptions = new OoxmlSaveOptions(24);
				getWordDocument().save(documentFile.getAbsolutePath(), ooxmlSaveOptions);

			} else {
				getWordDocument().save(documentFile.getAbsolutePath());
			}

		} catch (Exception e) {
			// Any save failure, including I/O errors, reaches the caller as an unchecked
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Table style formatting is turned into direct formatting before iteration, so runs keep their
	 * look once table styles no longer apply. The filters version and the font-mapping flag are
	 * static settings and are set before the iterator runs.
	 */
	private void alignDocumentContent() throws Exception {
		Document document = getWordDocument();

		document.expandTableStylesToDirectFormatting();

		FiltersVersion.setFiltersVersion(getFiltersVersion());

		FontUtils.setFontNameCheckedByMapping(false);
		WordDocumentIterator iterator = createDocumentContentIterator(document, getWordConfiguration());
		iterator.iterate(document);
	}

	private void alignDocumentProperties() throws Exception {
		Configuration configuration = getWordConfiguration();

		// Disabled unless the configuration sets this key to true; the default is false.
		if (configuration.getBoolean("word.translateDocumentProperties", false)) {

			Document document = getWordDocument();

			FiltersVersion.setFiltersVersion(getFiltersVersion());

			WordDocumentIterator iterator = createDocumentPropertiesIterator(document, configuration);

			iterator.iterate(document);
		}
	}

	// ********************************************************************************
	// Private Instance Methods
	// ********************************************************************************

	private int getNumberOfParagraphs() {
		return _numberOfParagraphs;
	}

	/**
	 * Returns the shared mutable instance, so increments made through it are seen by both
	 * callbacks.
	 */
	private MutableInt getSegmentCounter() {
		return _segmentCounter;
	}

	/**
	 * Used by setUp when the document is reloaded from the original file.
	 */
	private void setDocument(Document document) {
		_wordDocument = document;
	}

	private void setNumberOfParagraphs(int numberOfParagraphs) {
		_numberOfParagraphs = numberOfParagraphs;
	}

	// ********************************************************************************
	// Protected Instance Methods
	// ********************************************************************************

	@Override
	protected void addTypeHandlers(XliffDocument xliffDocument) {
		// Registers 24 placeable type handlers on the XLIFF document, one per Word, Office or
		// foundation placeable family, so that placeables of these types are recognised.
		xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(WordBookmarkPlaceableType.values()));
		xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(EquationPlaceableType.createInstance()));
		xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(WordFieldPlaceableType.values()));
		xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(HyperlinkValuePlaceableType.values()));
		xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(FormFieldStatusBarPlaceableType.values()));
		xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(FormFieldHelpKeyPlaceableType.values()));
		xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(WordTextInputPlaceableType.createInstance()));
		xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(SdtPlaceableType.values()));
		xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(SdtPreselectedItemPlaceableType.values()));
		xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(SdtTitlePlaceableType.values()));
		xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(SdtItemPlaceableType.values()));
		xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(SmartTagPlaceableType.values()));
		xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(WordShapePlaceableType.createInstance()));
		xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(SpecialCharPlaceableType.values()));
		xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(FootnotePlaceableType.values()));
		xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(EndnotePlaceableType.values()));
		xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(CommentPlaceableType.values()));
		xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(RevisionPlaceableType.values()));
		xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(SymbolPlaceableType.createInstance()));
		xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(WordFontBorderPlaceableType.createInstance()));
		xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(OfficeUnderlinedPlaceableType.createInstance()));
		xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(OfficeGroupPlaceableType.createInstance()));
		xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(WordRegexPlaceableType.createInstance()));
		xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(HiddenPlaceableType.values()));
	}

	protected WordDocumentIterator createDocumentContentIterator(Document wordDocument, Configuration wordConfiguration)
			throws Exception {

		// Both factory methods pass this aligner, the source locale and INSERTION conversion; they
		// differ only in the iterator type requested.
		return WordDocumentIteratorFactory.createWordIterator(null, this,
				WordDocumentIteratorType.DOCUMENT_CONTENT_ITERATOR, wordConfiguration, getSourceLocale(),
				ConversionType.INSERTION, wordDocument);
	}

	protected WordDocumentIterator createDocumentPropertiesIterator(Document document, Configuration configuration)
			throws Exception {

		return WordDocumentIteratorFactory.createWordIterator(null, this,
				WordDocumentIteratorType.DOCUMENT_PROPERTIES_ITERATOR, configuration, getSourceLocale(),
				ConversionType.INSERTION, document);
	}

	protected void setUp() {
		// Opens the original document, a missing file is wrapped as RuntimeException, and loads it
		// through the factory with the license resource from the classpath. The stream is closed
		// once loading returns.
		File originalDocument = getOriginalDocument();
		InputStream inputStream;
		try {
			inputStream = new FileInputStream(originalDocument);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		AsposeFactory factory = new AsposeFactory();
		final InputStream asposeLicenseFile = this.getClass().getResourceAsStream("/aspose.license");
		factory.setWordLicenseFile(asposeLicenseFile);

		Document document = factory.createDocumentInstance(inputStream);

		try {
			inputStream.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		// The paragraph count is recomputed because the loaded document replaces whatever the
		// constructor counted, and progress must use the new total.
		int numberOfParagraphs = WordUtils.countParagraphs(document);

		setNumberOfParagraphs(numberOfParagraphs);

		setDocument(document);
	}
}
