/*
 * Converts a Word document into bilingual XLIFF. The iterator visits the document and passes each
 * paragraph to an inner callback. Plain paragraphs are turned into one translatable content.
 * Segmented paragraphs are split at inner tags into source and target pairs that carry a TM score.
 * When a paragraph reader callback is set, each paragraph goes to it in a three-slot window of
 * previous, current and next paragraphs; otherwise the content is added to the XLIFF builder.
 * Start, progress and end notifications go to the notification support, and a false result
 * interrupts the process.
 */
package org.brarimex.filters3.msoffice.word.bilingual;

import com.aspose.words.Document;

import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.brarimex.filters3.msoffice.common.LoggerUtils;
import org.brarimex.filters3.msoffice.common.OfficeConfigurationConverterImpl;
import org.brarimex.filters3.msoffice.word.WordDocumentWriter;
import org.brarimex.filters3.msoffice.word.WordObject;
import org.brarimex.filters3.msoffice.word.WordObject.WordObjectType;
import org.brarimex.filters3.msoffice.word.WordObjects;
import org.brarimex.filters3.msoffice.word.WordTranslatableObjectWriter;
import org.brarimex.filters3.msoffice.word.WordUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder.TranslatableContent;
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

public class BilingualWordDocumentWriter extends WordDocumentWriter {

	/**
	 * A new instance is created for each write call, so the window state starts fresh for every
	 * document.
	 */
	private class BilingualWriterCallbackImpl implements BilingualWriterCallback {

		/**
		 * Ring buffer of the last three paragraphs, so the reader callback sees each paragraph
		 * together with its neighbours.
		 */
		private XliffParagraph[] _paragraphs = new XliffParagraph[3];
		/**
		 * Slot (0 to 2) that receives the next paragraph. The slot before it holds the current
		 * paragraph and the slot before that the previous one.
		 */
		private int _paragraphAfter = 0;
		private boolean _firstParagraph = true;

		public BilingualWriterCallbackImpl() {

		}

		@Override
		public void handleSegments(BilingualSegmentsTranslatableObjects segments) throws Exception {

			BilingualWordTranslatableObjectWriter objectsWriter =
					new BilingualWordTranslatableObjectWriter(getSourceLocale());

			BilingualTranslatedParagraphContent paragraphTranslatedContent = new BilingualTranslatedParagraphContent();

			for (int i = 0; i < segments.size(); i++) {
				// Stays -1 when the segment has no inner tag with preceding text.
				int tmScore = -1;
				List<WordObject> translatableObjects = segments.getSegments().get(i).getSegmentObjects();
				boolean translatedSegment = Boolean.FALSE;
				BilingualTranslatedContent translatedContent = new BilingualTranslatedContent();

				for (WordObject translatableObject : translatableObjects) {
					WordObjectType translatableObjectType = translatableObject.getObjectType();

					if (_logger.isDebugEnabled()) {
						_logger.debug(String.format("Writing paragraph object of type: %s.",
								translatableObjectType.name()));
					}

					if (translatableObjectType.equals(WordObjectType.INNER_TAG)) {
						// take current content and add to entry
						TranslatableContent xliffContent = objectsWriter.getTranslatableContent();

						if (!xliffContent.getContent().isEmpty()) {
							translatedContent.setSourceContent(xliffContent);
							// If a segment holds several inner tags, each non-empty stretch before
							// a tag replaces the source, and the score comes from the last such
							// tag.
							tmScore = translatableObject.getTmScore();
							translatedSegment = Boolean.TRUE;
						}

						objectsWriter.emptyTranslatableContent();
					}

					// The tag itself is written after the buffer is emptied, so its output begins
					// the next stretch.
					objectsWriter.writeTranslatableObject(translatableObject);
				}

				TranslatableContent xliffContent = objectsWriter.getTranslatableContent();

				if (translatedSegment) {
					if (!xliffContent.getContent().isEmpty()) {
						translatedContent.setTargetContent(xliffContent);
						translatedContent.setTmScore(tmScore);
					}
				} else {
					// A segment without a split keeps all its content as source.
					translatedContent.setSourceContent(xliffContent);
				}

				objectsWriter.emptyTranslatableContent();
				paragraphTranslatedContent.getListOfTranslatedContent().add(translatedContent);
			}

			getXliffBuilder().addParagraph(paragraphTranslatedContent.getListOfTranslatedContent());

			boolean cancelProces = XliffNotificationUtils.notifyEnd(getNotificationSupport());
			// interrupt receives the negation of what notifyEnd returned, as in the other
			// notification calls.
			XliffNotificationUtils.interrupt(!cancelProces);
		}

		@Override
		public void handleXliffParagraphReaderCallback() {

			XliffParagraphReaderCallback callback = getReaderCallback();

			if (callback != null) {
				int paragraphAfter = getParagraphAfter();
				XliffParagraph[] paragraphs = getParagraphs();
				boolean firstParagraph = isFirstParagraph();

				int currentParagraph = (paragraphAfter + 2) % 3;
				int previousParagraph = (currentParagraph + 2) % 3;
				if (firstParagraph) {
					currentParagraph = (paragraphAfter + 2) % 3;
				}

				callback.handleXliffParagraph(paragraphs[previousParagraph], paragraphs[currentParagraph], null);
			}
		}

		@Override
		public void startParagraph(int currentParagraph) throws XliffNotificationException {

			// A failing notification is only logged. The flag then stays false, so interrupt is
			// called with true.
			boolean continueProcess = false;
			try {
				continueProcess = XliffNotificationUtils
						.notifyPercentage(getNotificationSupport(), currentParagraph, getNumberOfParagraphs());
			} catch (Exception e) {
				_logger.error(e.getMessage(), e);
			}

			XliffNotificationUtils.interrupt(!continueProcess);
		}

		@Override
		public void write(WordObjects paragraphObjects) throws XliffNotificationException {

			WordTranslatableObjectWriter objectsWriter = new WordTranslatableObjectWriter();

			objectsWriter.setSourceLocale(getSourceLocale());
			objectsWriter.setWriterCallback(this);

			for (WordObject paragraphObject : paragraphObjects.getWordObjects()) {
				if (_logger.isDebugEnabled()) {
					_logger.debug(String.format(
							org.brarimex.filters3.msoffice.word.Messages.getString("WordDocumentWriter.0"), //$NON-NLS-1$
							paragraphObject.getObjectType().name()));
				}

				try {
					objectsWriter.writeObject(paragraphObject);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}

			TranslatableContent translatableContent = objectsWriter.getTranslatableContent();
			handleTranslatableContent(translatableContent);
		}

		private int getParagraphAfter() {

			return _paragraphAfter;
		}

		private XliffParagraph[] getParagraphs() {

			return _paragraphs;
		}

		private void handleTranslatableContent(TranslatableContent translatableContent)
				throws XliffNotificationException {

			if (_logger.isDebugEnabled()) {
				LoggerUtils.logWritingContent(_logger, translatableContent);
			}

			XliffParagraphReaderCallback callback = getReaderCallback();
			XliffBuilder builder = getXliffBuilder();

			if (callback != null) {
				// Before the first paragraph, an empty paragraph is added, the builder is saved to
				// the temp file, and its document is kept. Every later XliffParagraph is built on
				// that document.
				if (isFirstParagraph()) {
					builder.addParagraph(XliffParagraph.createEmptyXliffParagraph());
					builder.save(getTempXliffFile());
					setTempXliffDocument(builder.getXliffDocument());
				}

				XliffDocument xliffDocument = getTempXliffDocument();

				XliffParagraph paragraph = new XliffParagraph(translatableContent, xliffDocument);

				handleXliffParagraphReaderCallback(callback, paragraph);
			} else {
				boolean continueProcess = false;
				try {
					// Without a reader callback, progress is reported using the builder's current
					// paragraph count before the content is appended.
					continueProcess = XliffNotificationUtils
							.notifyTransaltable(getNotificationSupport(), builder.getParagraphCount());
				} catch (Exception e) {
					_logger.error(e.getMessage(), e);
				}

				XliffNotificationUtils.interrupt(!continueProcess);
				builder.addParagraph(translatableContent);
			}
		}

		/**
		 * Stores each paragraph, then reports the one before it once its successor is known.
		 * Trace: P0 goes to slot 0 with no call. P1 goes to slot 1 and the call is (null, P0, P1).
		 * P2 goes to slot 2 and the call is (P0, P1, P2).
		 */
		private void handleXliffParagraphReaderCallback(XliffParagraphReaderCallback callback,
				XliffParagraph paragraph) {

			int paragraphAfter = getParagraphAfter();
			XliffParagraph[] paragraphs = getParagraphs();
			boolean firstParagraph = isFirstParagraph();

			int currentParagraph = (paragraphAfter + 2) % 3;
			int previousParagraph = (currentParagraph + 2) % 3;
			paragraphs[paragraphAfter] = paragraph;

			if (firstParagraph) {
				setFirstParagraph(false);
			} else {
				callback.handleXliffParagraph(paragraphs[previousParagraph], paragraphs[currentParagraph],
						paragraphs[paragraphAfter]);
			}

			// Advances modulo 3, so the oldest slot is overwritten next.
			setParagraphAfter((paragraphAfter + 1) % 3);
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
	}

	private static final Logger _logger = LoggerFactory.getLogger(BilingualWordDocumentWriter.class);

	public BilingualWordDocumentWriter(Document document) throws Exception {

		// Merges adjacent runs with identical formatting, so the iterator sees fewer and longer
		// runs.
		document.joinRunsWithSameFormatting();
		setDocument(document);
	}

	public BilingualWordDocumentWriter(Document document, Locale sourceLocale, String absolutePath) throws Exception {

		super(document, sourceLocale, absolutePath);
		document.joinRunsWithSameFormatting();
		setDocument(document);
	}

	@Override
	public void write(Integer paragraphsPerPage) throws XliffNotificationException {

		XliffConfigurationConverter wordConfConv = new OfficeConfigurationConverterImpl();
		XliffNotificationSupport notificationSupport = getNotificationSupport();
		XliffNotificationUtils.notifyStart(notificationSupport);

		Document document = getDocument();

		// When the argument is null, the builder keeps its own paragraphs-per-page setting.
		if (paragraphsPerPage != null) {
			getXliffBuilder().setParagraphsPerPage(paragraphsPerPage);
		}

		Configuration wordConfiguration = getWordConfiguration();
		WordUtils.checkTrackChanges(wordConfiguration, document);

		// Writer-only iterator, so every flush and segment hand-over reaches the callback defined
		// above.
		BilingualWordDocumentIterator documentIterator = new BilingualWordDocumentIterator(
				new BilingualWriterCallbackImpl(), getSourceLocale(), wordConfiguration);

		try {
			document.accept(documentIterator);
		} catch (Exception e) {
			throw new RuntimeException(Messages.getString("BilingualWordDocumentWriter.2"), e); //$NON-NLS-1$
		}

		// add filter name and configuration values to XLIFF document
		getXliffBuilder().addFiltersConfiguration(wordConfiguration, wordConfConv);

		// The result of notifyEnd is not checked here, unlike in handleSegments.
		XliffNotificationUtils.notifyEnd(notificationSupport);
	}
}
