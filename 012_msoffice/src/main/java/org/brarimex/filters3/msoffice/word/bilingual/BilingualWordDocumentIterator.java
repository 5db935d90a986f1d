/*
 * Walks a Word document node by node and turns its text into translatable objects for a bilingual
 * writer or aligner callback. Runs and footnote boundaries outside a table of contents go to a
 * shared collector, which accumulates objects and segments for the current paragraph. At the end
 * of each body paragraph the collected data goes to the writer or the aligner, and the collector
 * is reset. Paragraphs inside footnotes are kept in the collector and are only emitted after the
 * body paragraph that holds the footnote. The collector must exist before any visit, so the
 * constructor builds it right after the extraction support.
 */
package org.brarimex.filters3.msoffice.word.bilingual;

import com.aspose.words.Document;
import com.aspose.words.Footnote;
import com.aspose.words.NodeType;
import com.aspose.words.Paragraph;
import com.aspose.words.Run;
import com.aspose.words.VisitorAction;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.filters3.extraction.ExtractionSupportFactory;
import org.brarimex.filters3.msoffice.word.WordDocumentContentIterator;
import org.brarimex.filters3.msoffice.word.WordObjects;
import org.brarimex.filters3.msoffice.word.WordWriterCallback;
import org.brarimex.foundation.locale.Locale;

public class BilingualWordDocumentIterator extends WordDocumentContentIterator {

	private static final Log _logger = LogFactory.getLog(BilingualWordDocumentIterator.class);

	/**
	 * Holds the state shared across visits. It is filled by visitRun and the footnote visits, and
	 * it is emptied after each flush.
	 */
	BilingualWordTranslatableObjectsCollector _bilingualTranslatableObjectsCollector;
	ExtractionSupport _extractionSupport;
	BilingualWriterCallback _writerCallback;
	BilingualAlignerCallback _alignerCallback;

	/**
	 * Aligner-only variant. The writer stays null, so every flush goes to the aligner.
	 */
	public BilingualWordDocumentIterator(BilingualAlignerCallback alignerCallback, Locale sourceLocale,
			Configuration officeConfiguration) {

		this(null, alignerCallback, sourceLocale, officeConfiguration);
	}

	public BilingualWordDocumentIterator(BilingualWriterCallback writerCallback, BilingualAlignerCallback alignerCallback,
			Locale sourceLocale, Configuration officeConfiguration) {

		super(writerCallback, alignerCallback, sourceLocale, officeConfiguration);
		_writerCallback = writerCallback;
		_alignerCallback = alignerCallback;
		// Must run before the collector is created, because the collector is built from this
		// extraction support.
		_extractionSupport = createExtractionSupportInstance(sourceLocale, officeConfiguration);
		createTranslatableObjectsCollector(getExtractionSupport(), officeConfiguration);
	}

	public BilingualWordDocumentIterator(BilingualWriterCallback writerCallback, Locale sourceLocale,
			Configuration officeConfiguration) {

		this(writerCallback, null, sourceLocale, officeConfiguration);
	}

	@Override
	public ExtractionSupport createExtractionSupportInstance(Locale sourceLocale, Configuration officeConfiguration) {

		ExtractionSupportFactory extractionSupportFactory = new ExtractionSupportFactory();
		return extractionSupportFactory.getExtractionSupport(sourceLocale, null, officeConfiguration);
	}

	private BilingualAlignerCallback getAlignerCallback() {

		return _alignerCallback;
	}

	public BilingualWordTranslatableObjectsCollector getBilingualTranslatableObjectsCollector() {

		return _bilingualTranslatableObjectsCollector;
	}

	private ExtractionSupport getExtractionSupport() {

		return _extractionSupport;
	}

	@Override
	public BilingualWriterCallback getWriterCallback() {

		return _writerCallback;
	}

	@Override
	public void handleTranslatableObjects() {

		BilingualWordTranslatableObjectsCollector translatableObjectsCollector =
				getBilingualTranslatableObjectsCollector();

		WordObjects translatableObjects = translatableObjectsCollector.getWordObjects();
		BilingualSegmentsTranslatableObjects segments = translatableObjectsCollector.getSegments();

		// Loose objects are pending. When no segments exist yet they are sent on their own;
		// otherwise they are appended as one more segment so the whole paragraph leaves together
		// through a later handleSegments.
		if (translatableObjectsCollector.isEmptySegment() == false) {
			try {

				/*
				 * Since if the inner segment tag was added nothing will be written.
				 * At the end all objects inside the segment tag will be translated.
				 */
				if (segments.getSegments().isEmpty()) {
					if (getWriterCallback() != null) {
						getWriterCallback().write(translatableObjects);
					} else {
						getAlignerCallback().align(translatableObjects);
					}
				} else {
					segments.add(translatableObjects.getWordObjects());
				}
			} catch (Exception e) {
				throw new RuntimeException(String.format(Messages.getString("BilingualWordDocumentAligner.17")), e); //$NON-NLS-1$
			}
		} else if (segments.getSegments().isEmpty() == false) {
			try {
				if (getWriterCallback() != null) {
					getWriterCallback().handleSegments(segments);
				} else {
					getAlignerCallback().handleSegments(segments);
				}
			} catch (Exception e) {
				throw new RuntimeException(String.format(Messages.getString("BilingualWordDocumentAligner.17")), e); //$NON-NLS-1$
			}
		}

		// Both resets follow either branch, so the next paragraph starts empty even when nothing
		// was pending.
		translatableObjectsCollector.resetTranslatableObjects();
		translatableObjectsCollector.resetSegments();
	}

	public void setAlignerCallback(BilingualAlignerCallback alignerCallback) {

		_alignerCallback = alignerCallback;
	}

	public void setBilingualTranslatableObjectsCollector(
			BilingualWordTranslatableObjectsCollector bilingualTranslatableObjectsCollector) {

		_bilingualTranslatableObjectsCollector = bilingualTranslatableObjectsCollector;
	}

	public void setWriterCallback(BilingualWriterCallback writerCallback) {

		_writerCallback = writerCallback;
	}

	@Override
	public int visitDocumentEnd(Document document) throws Exception {

		// Lets the writer hand over its last buffered paragraph, which has no following paragraph.
		// This runs before the index-entry fields are completed.
		WordWriterCallback writer = getWriterCallback();
		if (writer != null) {
			writer.handleXliffParagraphReaderCallback();
		}

		super.getFieldsHelper().completeXeFields(document);

		return VisitorAction.CONTINUE;
	}

	@Override
	public int visitFootnoteEnd(Footnote footnote) throws Exception {

		// Footnotes inside a table of contents are not collected.
		if (!isInToc()) {
			getBilingualTranslatableObjectsCollector().collectFootnoteEnd(footnote);
		}

		return VisitorAction.CONTINUE;
	}

	@Override
	public int visitFootnoteStart(Footnote footnote) throws Exception {

		if (!isInToc()) {
			getBilingualTranslatableObjectsCollector().collectFootnoteStart(footnote);
		}

		return VisitorAction.CONTINUE;
	}

	@Override
	public int visitParagraphEnd(Paragraph paragraph) throws Exception {

		if (isInToc()) {
			return super.visitParagraphEnd(paragraph);
		}

		if (_logger.isDebugEnabled()) {
			_logger.debug("Visiting paragraph end."); //$NON-NLS-1$
		}

		BilingualWordTranslatableObjectsCollector translatableObjectsCollector =
				getBilingualTranslatableObjectsCollector();

		/*
		 * Handle the case the paragraph in the main body with acutal paragraph
		 * in footnotes.
		 */
		if (paragraph.getParentNode().getNodeType() != NodeType.FOOTNOTE) {
			// The body paragraph is flushed first and its buffered footnote paragraphs after it.
			// In this way footnote text follows the paragraph that references it.
			handleTranslatableObjects();

			BilingualFootnoteSegmentsTranslatableObjects footnoteSegments =
					translatableObjectsCollector.getFootnoteSegments();

			if (!footnoteSegments.isEmpty()) {
				for (BilingualParagraphSegmentsTranslatableObjects footnote : footnoteSegments.getFootnoteSegments()) {
					for (BilingualSegmentsTranslatableObjects paragraphSegments : footnote.getParagraphSegments()) {
						if (!paragraphSegments.isEmpty()) {
							// Unlike handleTranslatableObjects, this path gives the segments to
							// both callbacks when both are set.
							if (getWriterCallback() != null) {
								getWriterCallback().handleSegments(paragraphSegments);
							}

							if (getAlignerCallback() != null) {
								getAlignerCallback().handleSegments(paragraphSegments);
							}
						}
					}
				}

				// The footnote buffers are cleared only once they have been emitted, which happens
				// when they were non-empty.
				translatableObjectsCollector.resetParagraphSegments();
				translatableObjectsCollector.resetFootnoteSegments();
			}
		} else {
			// paragraph inside a footnote
			translatableObjectsCollector.collectParagraphEndInFootnote();
		}

		return VisitorAction.CONTINUE;
	}

	@Override
	public int visitRun(Run run) throws Exception {

		// Runs in a table of contents take the base class handling. All other runs go to the
		// collector, which also receives this iterator.
		if (isInToc()) {
			return super.visitRun(run);
		}

		getBilingualTranslatableObjectsCollector().collectRun(run, this);

		return VisitorAction.CONTINUE;
	}

	private void createTranslatableObjectsCollector(ExtractionSupport extractionSupport,
			Configuration officeConfiguration) {

		_bilingualTranslatableObjectsCollector =
				new BilingualWordTranslatableObjectsCollector(extractionSupport, officeConfiguration);
	}
}
