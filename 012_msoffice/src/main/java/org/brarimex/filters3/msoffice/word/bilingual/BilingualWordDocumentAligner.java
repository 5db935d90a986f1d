/*
 * Rebuilds a Word document as a bilingual file by walking it with a BilingualWordDocumentIterator
 * and rewriting each translatable paragraph from the XLIFF data. For each XLIFF segment, the inner
 * callback writes the source as hidden text and the target as normal text, with runs in the
 * "tw4winMark" style around and between them. A paragraph is handled either whole (align) or split
 * into per-segment object groups (handleSegments). The callback's constructor fills the outer
 * instance's builder and handler fields, so one callback must exist before any getter for them
 * returns a value. The outer align runs the pass, sends start and end notifications and closes the
 * paragraph queue.
 */
package org.brarimex.filters3.msoffice.word.bilingual;

import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.Font;
import com.aspose.words.Run;
import com.aspose.words.Style;
import com.aspose.words.StyleCollection;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.msoffice.common.FontUtils;
import org.brarimex.filters3.msoffice.common.OfficeGroupPlaceable;
import org.brarimex.filters3.msoffice.word.ShapeHandler;
import org.brarimex.filters3.msoffice.word.SmartTagsHandler;
import org.brarimex.filters3.msoffice.word.StructuredDocumentTagHandler;
import org.brarimex.filters3.msoffice.word.StructuredDocumentTagHandlerFactory;
import org.brarimex.filters3.msoffice.word.WordDocumentAligner;
import org.brarimex.filters3.msoffice.word.WordDocumentContentIterator;
import org.brarimex.filters3.msoffice.word.WordLanguageHelper;
import org.brarimex.filters3.msoffice.word.WordObject;
import org.brarimex.filters3.msoffice.word.WordObjects;
import org.brarimex.filters3.msoffice.word.WordTranslatableObjectAligner;
import org.brarimex.filters3.msoffice.word.WordUtils;
import org.brarimex.filters3.msoffice.word.fields.FormFieldHelpKeyHandler;
import org.brarimex.filters3.msoffice.word.fields.FormFieldStatusBarHandler;
import org.brarimex.filters3.msoffice.word.fields.HyperlinkValueHandler;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.codeset.LCID;
import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.placeables.FontFormatInfo;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationSupport;
import org.brarimex.foundation3.xliff.notification.XliffNotificationUtils;
import org.brarimex.foundation3.xliff.placeables.XliffPlaceableTypeHandler;

/**
 * Aligner whose fields hold the Aspose document, its builder and the Word handlers that the inner
 * callback shares for the whole pass.
 */
public class BilingualWordDocumentAligner extends WordDocumentAligner {

	/**
	 * Callback that the document iterator calls for each translatable paragraph. It consumes the
	 * next XliffParagraph from the paragraph iterator on each align or handleSegments call, so
	 * calls must follow document order.
	 */
	private class BilingualAlignerCallbackImpl implements BilingualAlignerCallback {
		/**
		 * Document style named "tw4winMark", applied to every marker run this callback writes.
		 */
		private Style _tw4winMark;

		/**
		 * Font settings taken from the marker style and applied on top of it to each marker run.
		 */
		BilingualFontProperties _winMarkFontProperties;

		/**
		 * Creating the callback replaces the outer aligner's builder and handlers, so the latest
		 * callback's instances are the ones every later getter returns. The marker style is looked
		 * up before its font properties are built from it.
		 */
		BilingualAlignerCallbackImpl(final Document document) throws Exception {
			_documentBuilder = new DocumentBuilder(document);
			addBilingualStyles(getDocumentBuilder().getDocument());
			_smartTagsHandler = new SmartTagsHandler();
			_structuredDocumentTagHandler = StructuredDocumentTagHandlerFactory.getHandler();
			setWinMarkFontProperties(new BilingualFontProperties(getTw4winMark()));
			_shapeHandler = new ShapeHandler();
			_formFieldStatusBarHandler = new FormFieldStatusBarHandler(BilingualWordDocumentAligner.this.getWordConfiguration());
			_formFieldHelpKeyHandler = new FormFieldHelpKeyHandler(BilingualWordDocumentAligner.this.getWordConfiguration());
			_hyperlinkValueHandler = new HyperlinkValueHandler(BilingualWordDocumentAligner.this.getWordConfiguration());
			_wordLanguageHelper = new WordLanguageHelper();
		}

		@Override
		public void align(final WordObjects translatableObjects) throws XliffNotificationException {
			// Takes the next paragraph in the queue, so each call must match exactly one
			// translatable paragraph of the document.
			final XliffParagraph translatable = getParagraphIterator().next();
			final DocumentBuilder documentBuilder = getDocumentBuilder();
			final WordTranslatableObjectAligner translatableObjectAligner = new WordTranslatableObjectAligner();
			translatableObjectAligner.init(documentBuilder, BilingualWordDocumentAligner.this.getSourceLocale(), getTargetLocale(), BilingualWordDocumentAligner.this.getWordLanguageHelper(), BilingualWordDocumentAligner.this.getHyperlinkValueHandler(), BilingualWordDocumentAligner.this.getFormFieldStatusBarHandler(), BilingualWordDocumentAligner.this.getFormFieldHelpKeyHandler(), BilingualWordDocumentAligner.this.getStructuredDocumentTagHandler(), getSmartTagsHandler(), getShapeHandler());
			final List<WordObject> wordObjects = translatableObjects.getWordObjects();
			// The source-side font (first RUN or HIDDEN_TEXT run) serves as both the default and
			// the current format before any writing starts.
			final FontFormatInfo current = defaultFontFormat(wordObjects, false);
			translatableObjectAligner.setDefaultFontFormatInfo(current);
			translatableObjectAligner.setCurrentFontFormatInfo(current);
			try {
				// The builder moves to the paragraph's first object, so new text is inserted
				// there. The original nodes are removed only after every segment has been written.
				WordUtils.moveToFirst(documentBuilder, wordObjects);
				handleTargetLocale(documentBuilder);
				// All segments of the paragraph are written one after another at the same cursor,
				// sharing one object list.
				Iterator iterator = translatable.getSegmentsIterator().iterator();
				while (iterator.hasNext()) {
					XliffSegment segment = (XliffSegment) iterator.next();
					writeXliffSegment(segment, getDocumentBuilder(), translatableObjectAligner, wordObjects);
				}
				WordUtils.removeAlignedNodes(wordObjects);
			} catch (Exception e) {
				// Every failure, checked or not, leaves this method as a RuntimeException wrapping
				// the cause.
				throw new RuntimeException(e);
			}
		}

		public Style getTw4winMark() {
			return _tw4winMark;
		}

		public BilingualFontProperties getWinMarkFontProperties() {
			return _winMarkFontProperties;
		}

		/**
		 * Per-segment variant: the i-th entry of segments supplies the Word objects for the i-th
		 * XLIFF segment, so both lists must line up one to one. If the XLIFF has more segments,
		 * get(i) throws, and the error is reported with the paragraph id.
		 */
		@Override
		public void handleSegments(final BilingualSegmentsTranslatableObjects segments)
			throws XliffNotificationException {
			final XliffParagraph translatable = getParagraphIterator().next();
			final DocumentBuilder documentBuilder = getDocumentBuilder();
			final WordTranslatableObjectAligner translatableObjectAligner = new WordTranslatableObjectAligner();
			translatableObjectAligner.init(documentBuilder, BilingualWordDocumentAligner.this.getSourceLocale(), getTargetLocale(), BilingualWordDocumentAligner.this.getWordLanguageHelper(), BilingualWordDocumentAligner.this.getHyperlinkValueHandler(), BilingualWordDocumentAligner.this.getFormFieldStatusBarHandler(), BilingualWordDocumentAligner.this.getFormFieldHelpKeyHandler(), BilingualWordDocumentAligner.this.getStructuredDocumentTagHandler(), getSmartTagsHandler(), getShapeHandler());
			int i = 0;
			try {
				Iterator iterator = translatable.getSegmentsIterator().iterator();
				while (iterator.hasNext()) {
					XliffSegment segment = (XliffSegment) iterator.next();
					final List<WordObject> translatableObjects = segments.getSegments().get(i++).getSegmentObjects();
					// Each segment's font, cursor position and node removal come from its own
					// object list, so the first run of one segment does not set the format of the
					// next.
					final FontFormatInfo current = defaultFontFormat(translatableObjects, false);
					translatableObjectAligner.setDefaultFontFormatInfo(current);
					translatableObjectAligner.setCurrentFontFormatInfo(current);
					WordUtils.moveToFirst(documentBuilder, translatableObjects);
					writeXliffSegment(segment, documentBuilder, translatableObjectAligner, translatableObjects);
					WordUtils.removeAlignedNodes(translatableObjects);
				}
			} catch (Exception e) {
				throw new RuntimeException(String.format(Messages.getString("BilingualWordDocumentAligner.5"), translatable.getId()), e);
			}
			// The end notification and interrupt run only after the segments have been written. A
			// failure in them is logged and not thrown.
			try {
				boolean cancel = XliffNotificationUtils.notifyEnd(BilingualWordDocumentAligner.this.getNotificationSupport());
				XliffNotificationUtils.interrupt(!cancel);
			} catch (Exception e) {
				_logger.error(e);
			}
		}

		public void setTw4winMark(final Style tw4winMark) {
			_tw4winMark = tw4winMark;
		}

		public void setWinMarkFontProperties(final BilingualFontProperties winMarkFontProperties) {
			_winMarkFontProperties = winMarkFontProperties;
		}

		/**
		 * No work is needed at paragraph start. Paragraph state is taken from the queue in align
		 * and handleSegments instead.
		 */
		@Override
		public void startParagraph(final int currentParagraph) throws XliffNotificationException {
		}

		@Override
		public Locale getTargetLocale() {
			return BilingualWordDocumentAligner.this.getTargetLocale();
		}

		/**
		 * Looks the marker style up by name in the document's own style collection.
		 */
		private void addBilingualStyles(final Document document) throws Exception {
			StyleCollection styleCollection = document.getStyles();
			setTw4winMark(styleCollection.get("tw4winMark"));
		}

		/**
		 * Picks the run whose font seeds the format. For the source (isTarget false), it is the
		 * first RUN or HIDDEN_TEXT object. For the target, runs before the first INNER_TAG are
		 * skipped, but they still update run. For example, [RUN a, INNER_TAG, RUN b] gives a for
		 * the source and b for the target, while [RUN a, RUN c] gives c for the target. If no run
		 * is found, the builder's current font is used. The source locale is passed in both cases.
		 */
		private FontFormatInfo defaultFontFormat(final List<WordObject> translatableObjects, final boolean isTarget) {
			boolean wasInner = false;
			Run run = null;
			for (WordObject translatableObject : translatableObjects) {
				WordObject.WordObjectType objectType = translatableObject.getObjectType();
				// wasInner stays true from the first inner tag onward, so every later run counts
				// as target content.
				if (objectType == WordObject.WordObjectType.INNER_TAG) {
					wasInner = true;
				}
				switch (objectType) {
				case RUN:
					run = translatableObject.getRun();
					if (isTarget && !wasInner) {
						continue;
					}
					break;
				case HIDDEN_TEXT:
					run = translatableObject.getRun();
					if (isTarget && !wasInner) {
						continue;
					}
					break;
				default:
					continue;
				}
				// Stops at the first run accepted without continue. Other object types never set
				// run.
				if (run != null) {
					break;
				}
			}
			if (run != null) {
				return WordUtils.createFontFormatInfo(run.getFont(), BilingualWordDocumentAligner.this.getSourceLocale());
			} else {
				return WordUtils.createFontFormatInfo(getDocumentBuilder().getFont(), BilingualWordDocumentAligner.this.getSourceLocale());
			}
		}

		private DocumentBuilder getDocumentBuilder() {
			return _documentBuilder;
		}

		private ShapeHandler getShapeHandler() {
			return _shapeHandler;
		}

		private SmartTagsHandler getSmartTagsHandler() {
			return _smartTagsHandler;
		}

		/**
		 * Applies the target locale to the current paragraph and builder font. RTL locales set the
		 * bidi locale id, Far East and Vietnamese locales set the Far East id, and all others set
		 * the plain id. With a null target locale, the formatting stays unchanged.
		 */
		private void handleTargetLocale(final DocumentBuilder documentBuilder) throws Exception {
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
				documentBuilder.getFont().setBidi(isBiDirectional);
			}
		}

		/**
		 * Flattens OfficeGroupPlaceable holders by recursing into their placeables, so only leaf
		 * holders reach the object aligner, in document order.
		 */
		private void iterateTextHolders(final Iterator<TextHolder> textHolderIterator, final List<WordObject> translatableObjects, final DocumentBuilder documentBuilder, final WordTranslatableObjectAligner translatableObjectAligner) throws Exception {
			while (textHolderIterator.hasNext()) {
				TextHolder textHolder = textHolderIterator.next();
				boolean isOfficeGroupPlaceable = textHolder instanceof OfficeGroupPlaceable;
				if (isOfficeGroupPlaceable) {
					OfficeGroupPlaceable officeGroupPlaceable = (OfficeGroupPlaceable) textHolder;
					iterateTextHolders(officeGroupPlaceable.getPlaceableIterator(), translatableObjects, documentBuilder, translatableObjectAligner);
				} else {
					translatableObjectAligner.align(textHolder, translatableObjects);
				}
			}
		}

		/**
		 * pushFont and popFont bracket the write, so the marker style and font settings apply only
		 * to this text and the builder's font is restored for the writes that follow.
		 */
		private void writeTw4WinMARKText(final DocumentBuilder documentBuilder, final String text) throws Exception {
			documentBuilder.pushFont();
			Font font = documentBuilder.getFont();
			font.setStyle(getTw4winMark());
			BilingualUtils.setFontProperties(font, getWinMarkFontProperties());
			documentBuilder.write(text);
			documentBuilder.popFont();
		}

		/**
		 * Writes, in order: opening marker, source as forced-hidden text, inner marker (carrying
		 * the score when there is one), target in the target-side font, closing marker. The target
		 * locale is reapplied first because each segment starts from the builder's current state.
		 */
		private void writeXliffSegment(final XliffSegment segment, final DocumentBuilder documentBuilder, final WordTranslatableObjectAligner translatableObjectAligner, final List<WordObject> translatableObjects) throws Exception {
			handleTargetLocale(documentBuilder);
			XliffSource source = segment.getSource();
			XliffTarget target = segment.getTarget();
			Iterator<TextHolder> textHolderIterator = source.getTextHolderIterator();
			writeTw4WinMARKText(getDocumentBuilder(), BilingualUtils.OPENING_Tw4WinMARK);
			translatableObjectAligner.setForceHidden(true);
			iterateTextHolders(textHolderIterator, translatableObjects, getDocumentBuilder(), translatableObjectAligner);
			// -1 means no score. A target without a score uses the plain full inner marker, and so
			// does a score whose value is -1 itself.
			int score = -1;
			if (target != null && target.getScore() != null) {
				score = target.getScore().getValue();
			}
			if (score != -1) {
				writeTw4WinMARKText(getDocumentBuilder(), BilingualUtils.OPEN_INNER_Tw4WinMARK + score + BilingualUtils.CLOSE_INNER_Tw4WinMARK);
			} else {
				writeTw4WinMARKText(documentBuilder, BilingualUtils.FULL_INNER_Tw4WinMARK);
			}
			// Hidden forcing is turned off before the target, so the target text keeps its own
			// visibility.
			translatableObjectAligner.setForceHidden(false);
			// Without a target, only the markers surround the hidden source, and the closing
			// marker follows the inner one directly.
			if (target != null) {
				final FontFormatInfo current = defaultFontFormat(translatableObjects, true);
				translatableObjectAligner.setDefaultFontFormatInfo(current);
				translatableObjectAligner.setCurrentFontFormatInfo(current);
				textHolderIterator = target.getTextHolderIterator();
				iterateTextHolders(textHolderIterator, translatableObjects, getDocumentBuilder(), translatableObjectAligner);
			}
			writeTw4WinMARKText(documentBuilder, BilingualUtils.CLOSING_Tw4WinMARK);
		}
	}

	private static final Log _logger = LogFactory.getLog(BilingualWordDocumentAligner.class);

	/**
	 * Builder used for every write. It is set by the callback constructor, not by the aligner
	 * constructors.
	 */
	private DocumentBuilder _documentBuilder;

	private SmartTagsHandler _smartTagsHandler;

	private StructuredDocumentTagHandler _structuredDocumentTagHandler;

	/**
	 * Paragraph count taken when the aligner is constructed, after runs have been joined.
	 */
	private int _numberOfParagraphs;

	private ShapeHandler _shapeHandler;

	private FormFieldStatusBarHandler _formFieldStatusBarHandler;

	private FormFieldHelpKeyHandler _formFieldHelpKeyHandler;

	private HyperlinkValueHandler _hyperlinkValueHandler;

	private WordLanguageHelper _wordLanguageHelper;

	private Document _wordDocument;

	public BilingualWordDocumentAligner() {
	}

	/**
	 * Runs with the same formatting are merged before paragraphs are counted and before any
	 * alignment, so the pass sees fewer, larger runs.
	 */
	public BilingualWordDocumentAligner(final Document wordDocument, final XliffDocument xliffDocument) throws Exception {
		super(wordDocument, xliffDocument);
		wordDocument.joinRunsWithSameFormatting();
		_wordDocument = wordDocument;
		_numberOfParagraphs = WordUtils.countParagraphs(wordDocument);
		addTypeHandler(xliffDocument);
	}

	@Override
	public void align() throws XliffNotificationException {
		XliffNotificationSupport notificationSupport = getNotificationSupport();
		XliffNotificationUtils.notifyStart(notificationSupport);
		Configuration wordConfiguration = getWordConfiguration();
		Document document = getWordDocument();
		NotificationBlockingQueue<XliffParagraph> paragraphsQueue = getParagraphQueue();
		try {
			// With a queue, setUp runs first and the document is fetched again, so the pass uses
			// whatever getWordDocument returns after setUp.
			if (paragraphsQueue != null) {
				setUp();
				document = getWordDocument();
			}
			WordUtils.checkTrackChanges(wordConfiguration, document);
			// Clears the shared font-mapping check flag before the pass, as the content pass does.
			FontUtils.setFontNameCheckedByMapping(false);
			try {
				final BilingualWordDocumentIterator documentIterator = new BilingualWordDocumentIterator(new BilingualAlignerCallbackImpl(document), getSourceLocale(), wordConfiguration);
				document.accept(documentIterator);
			} catch (XliffNotificationException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new RuntimeException(Messages.getString("BilingualWordDocumentAligner.14"), ex);
			}
		} finally {
			// The queue is marked done even when the pass fails.
			if (paragraphsQueue != null) {
				paragraphsQueue.consumerDone();
			}
		}
		XliffNotificationUtils.notifyEnd(notificationSupport);
	}

	public int getNumberOfParagraphs() {
		return _numberOfParagraphs;
	}

	public StructuredDocumentTagHandler getStructuredDocumentTagHandler() {
		return _structuredDocumentTagHandler;
	}

	@Override
	public Document getWordDocument() {
		return _wordDocument;
	}

	public void setNumberOfParagraphs(final int numberOfParagraphs) {
		_numberOfParagraphs = numberOfParagraphs;
	}

	public void setWordDocument(final Document wordDocument) {
		_wordDocument = wordDocument;
	}

	@Override
	public void writeAlignedDocument(final File documentFile) {
		super.writeAlignedDocument(documentFile);
	}

	/**
	 * Registers the BilingualStylePlaceableType values with the XLIFF document so its placeables
	 * of those types can be resolved.
	 */
	private void addTypeHandler(final XliffDocument xliffDocument) {
		xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(BilingualStylePlaceableType.values()));
	}

	private FormFieldStatusBarHandler getFormFieldStatusBarHandler() {
		return _formFieldStatusBarHandler;
	}

	private FormFieldHelpKeyHandler getFormFieldHelpKeyHandler() {
		return _formFieldHelpKeyHandler;
	}

	private HyperlinkValueHandler getHyperlinkValueHandler() {
		return _hyperlinkValueHandler;
	}

	private WordLanguageHelper getWordLanguageHelper() {
		return _wordLanguageHelper;
	}

	/**
	 * Builds a new callback, which also replaces the shared builder and handlers, for the given
	 * document. The locale passed on is the aligner's own source locale, not the sourceLocale
	 * parameter.
	 */
	protected WordDocumentContentIterator createDocumentContentIterator(final Document wordDocument, final Locale sourceLocale, final Configuration wordConfiguration) throws Exception {
		return new BilingualWordDocumentIterator(new BilingualAlignerCallbackImpl(wordDocument), getSourceLocale(), wordConfiguration);
	}
}
