/*
 * Walks a Word document tree through DocumentVisitor callbacks. It feeds paragraphs, runs, fields,
 * comments, footnotes, shapes, tables and content controls into one WordObjectsCollector, and at
 * chosen boundaries flushes what has been collected through a chained WordObjectsHandler. It runs
 * in writer mode, where the collector is marked as writing XLIFF, or in aligner mode, which also
 * completes and updates fields, handles old revisions and may set table direction. Start callbacks
 * change shared flags and counters that later callbacks read: skip-runs, in-SDT, field depth,
 * paragraph counter and the cell-ordinal stack. So the logic depends on the visitor seeing each
 * node's start, its children, then its end, in document order.
 */
package org.brarimex.filters3.msoffice.word;

import com.aspose.words.BookmarkEnd;
import com.aspose.words.BookmarkStart;
import com.aspose.words.Cell;
import com.aspose.words.Comment;
import com.aspose.words.CommentRangeEnd;
import com.aspose.words.CommentRangeStart;
import com.aspose.words.Document;
import com.aspose.words.DocumentVisitor;
import com.aspose.words.FieldEnd;
import com.aspose.words.FieldSeparator;
import com.aspose.words.FieldStart;
import com.aspose.words.Footnote;
import com.aspose.words.GroupShape;
import com.aspose.words.Node;
import com.aspose.words.OfficeMath;
import com.aspose.words.Paragraph;
import com.aspose.words.Row;
import com.aspose.words.Run;
import com.aspose.words.Shape;
import com.aspose.words.SmartTag;
import com.aspose.words.SpecialChar;
import com.aspose.words.StructuredDocumentTag;
import com.aspose.words.Table;

import java.util.Collection;
import java.util.Stack;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.filters3.extraction.ExtractionSupportFactory;
import org.brarimex.filters3.msoffice.common.FiltersVersion;
import org.brarimex.filters3.msoffice.word.fields.FieldsHelper;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;

public class WordDocumentContentIterator extends DocumentVisitor
		implements WordTranslatableObjectsHandler, WordDocumentIterator {

	private final static Log _logger = LogFactory.getLog(WordDocumentContentIterator.class);
	private WordAlignerCallback _alignerCallback;
	/**
	 * Field nesting depth: visitFieldStart adds one and visitFieldEnd subtracts one. The shape
	 * callbacks read it to leave shapes inside a field alone when aligning for versions under
	 * twelve.
	 */
	private int _inField;
	private ExtractionSupport _extractionSupport;
	/**
	 * One-based paragraph number passed to startParagraph. It is set to zero only in the
	 * constructor, so it keeps counting across documents iterated by the same instance.
	 */
	private int _paragraphCounter;
	private WordObjectsCollector _wordObjectsCollector;
	private WordWriterCallback _writerCallback;
	private ListHelper _listHelper;
	/**
	 * Cell counter of the innermost open table, always the same object as the top of
	 * _cellOrdinalStack. visitRowStart sets it back to zero at each row.
	 */
	private MutableInt _cellOrdinalNumber;
	/**
	 * Holds one counter per open table, so leaving a nested table resumes the outer table's count
	 * where it stopped.
	 */
	private Stack<MutableInt> _cellOrdinalStack;
	private boolean _extractEquations;
	private boolean _extractComments;
	private boolean _extractDropDownList;
	/**
	 * True while inside a content control that the processor supports. While it is set,
	 * visitParagraphEnd does not flush at comment level.
	 */
	private boolean _isInSdt;
	/**
	 * While true, visitRun collects nothing. It is set by visitCommentStart when comments are not
	 * extracted and by visitStructuredDocumentTagStart, and cleared at comment end and at most
	 * content-control ends.
	 */
	private boolean _skipRuns;
	/**
	 * Once set by visitCellStartAndParagraphStart, visitCellStart and visitParagraphStart ignore
	 * the library's own visits, and visitParagraphEnd finishes the enclosing content control early
	 * through visitSdtEnd.
	 */
	private boolean _tableElementVisited;
	private boolean _changeTablesDirection;
	private boolean _sdtEndVisited;
	private WordObjectsHandler _wordObjectsHandler;
	/**
	 * When true, visitParagraphEnd does not call visitSdtEnd even if a table element was visited
	 * by hand.
	 */
	private boolean _isSdtTitleOnly;
	/**
	 * Set only when no writer callback is given, so in writer mode it stays false and the row,
	 * cell, table and list tracking never runs.
	 */
	private boolean _filtersVersionUnderEleven;
	private boolean _extractPlainTextSDT;
	private boolean _extractRichTextSDT;
	private boolean _extractDateSDT;
	private StructuredDocumentTagProcessor _sdtProcessor;
	private boolean _extractContentControlEditLock;
	private boolean _extractContentControlDeleteLock;
	private boolean _extractHiddenText;
	private RevisionHandler _revisionHandler;
	/**
	 * Kept separate from _revisionHandler so that resetting it at each footnote paragraph end
	 * leaves the main text's revision state alone. visitDocumentStart gives it the same document
	 * revisions.
	 */
	private RevisionHandler _footnoteRevisionHandler;

	/**
	 * The order of steps matters: extraction support is built before the collector that needs it,
	 * the collector before the ListHelper that writes into it, and the handler chain after both.
	 */
	protected WordDocumentContentIterator(WordWriterCallback writerCallback, WordAlignerCallback alignerCallback,
			Locale sourceLocale, Configuration officeConfiguration) {

		_writerCallback = writerCallback;
		_alignerCallback = alignerCallback;
		_extractionSupport = createExtractionSupportInstance(sourceLocale, officeConfiguration);
		createTranslatableObjectsCollector(_extractionSupport, officeConfiguration, _writerCallback);
		initOptions(officeConfiguration);

		setParagraphCounter(0);

		// Sharing the collector lets list handling add its objects to the same stream the visitor
		// fills.
		final ListHelper listHelper = new ListHelper();
		listHelper.setTranslatableObjectsCollector(getWordObjectsCollector());
		setListHelper(listHelper);

		setCellOrdinalStack(new Stack<MutableInt>());

		initializeWordObjectsHandler(writerCallback, alignerCallback);

		// Only aligner mode asks for the version. A writer instance keeps the version-under-eleven
		// paths switched off.
		if (writerCallback == null)
			setIsFiltersVersionUnderEleven(FiltersVersion.isVersionUnderElevenFileAligning());

		_sdtProcessor = StructuredDocumentTagProcessorFactory.getProcessorInstance();

		_revisionHandler = new RevisionHandler();
		_footnoteRevisionHandler = new RevisionHandler();
	}

	/**
	 * Each call builds a new factory and asks it for support keyed by the source locale and
	 * configuration, with the middle argument passed as null.
	 */
	@Override
	public ExtractionSupport createExtractionSupportInstance(Locale sourceLocale, Configuration officeConfiguration) {
		ExtractionSupportFactory extractionSupportFactory = new ExtractionSupportFactory();

		return extractionSupportFactory.getExtractionSupport(sourceLocale, null, officeConfiguration);
	}

	/**
	 * Always throws UnsupportedOperationException; this class flushes collected objects through
	 * handleWordObjects during the traversal.
	 */
	@Override
	public void handleTranslatableObjects() throws XliffNotificationException {
		throw new UnsupportedOperationException();
	}

	public boolean isExtractContentControlDeleteLock() {
		return _extractContentControlDeleteLock;
	}

	public boolean isExtractContentControlEditLock() {
		return _extractContentControlEditLock;
	}

	/**
	 * accept drives every visit callback below, depth first, over the whole document.
	 */
	@Override
	public void iterate(Document document) throws Exception {
		document.accept(this);
	}

	/**
	 * Ignored; version decisions come from the static FiltersVersion checks.
	 */
	@Override
	public void setFiltersVersion(String filtersVersion) {
		// do nothing
	}

	/**
	 * Bookmark ends inside a table of contents are not recorded. Otherwise a handler is made per
	 * call from the aligner callback, which is null in writer mode.
	 */
	@Override
	public int visitBookmarkEnd(BookmarkEnd bookmarkEnd) throws Exception {
		if (isInToc())
			return super.visitBookmarkEnd(bookmarkEnd);

		final WordBookmarkHandler wordBookmarkHandler = WordBookmarkHandlerFactory
				.createWordBookmarkHandler(getAlignerCallback());
		wordBookmarkHandler.handleBookmarkEnd(bookmarkEnd, getWordObjectsCollector());

		return super.visitBookmarkEnd(bookmarkEnd);
	}

	@Override
	public int visitBookmarkStart(BookmarkStart bookmarkStart) throws Exception {
		if (isInToc())
			return super.visitBookmarkStart(bookmarkStart);

		final WordBookmarkHandler wordBookmarkHandler = WordBookmarkHandlerFactory
				.createWordBookmarkHandler(getAlignerCallback());
		wordBookmarkHandler.handleBookmarkStart(bookmarkStart, getWordObjectsCollector());

		return super.visitBookmarkStart(bookmarkStart);
	}

	/**
	 * Resetting the list helper at each cell end stops list numbering from carrying over into the
	 * next cell.
	 */
	@Override
	public int visitCellEnd(Cell cell) throws Exception {
		if (isFiltersVersionUnderEleven() && !isInToc()) {
			getListHelper().reset();
			getWordObjectsCollector().collectCellEnd();
		}

		return super.visitCellEnd(cell);
	}

	/**
	 * Row start sets the counter to zero, so a row of three cells is reported as ordinals 1, 2 and
	 * 3. While a table element has been visited by hand, the library's cell visits are not counted
	 * at all.
	 */
	@Override
	public int visitCellStart(Cell cell) throws Exception {
		if (isFiltersVersionUnderEleven()) {
			if (!isInToc() && !isTableElementVisited()) {
				final MutableInt cellOrdinalNumber = getCellOrdinalNumber();
				cellOrdinalNumber.increment();

				getWordObjectsCollector().collectCellStart(cell, cellOrdinalNumber.intValue());
			}
		}

		return super.visitCellStart(cell);
	}

	/**
	 * Turns run collection back on after visitCommentStart may have turned it off, then closes the
	 * comment in the collector. It returns 0 rather than the base class result.
	 */
	public int visitCommentEnd(Comment comment) {
		setSkipRuns(false);
		getWordObjectsCollector().collectCommentEnd();

		return 0;
	}

	@Override
	public int visitCommentRangeEnd(CommentRangeEnd commentRangeEnd) throws Exception {
		getWordObjectsCollector().collectCommentRangeEnd(commentRangeEnd);

		return super.visitCommentRangeEnd(commentRangeEnd);
	}

	@Override
	public int visitCommentRangeStart(CommentRangeStart commentRangeStart) throws Exception {
		getWordObjectsCollector().collectCommentRangeStart(commentRangeStart);

		return super.visitCommentRangeStart(commentRangeStart);
	}

	@Override
	public int visitCommentStart(Comment comment) throws Exception {
		// The skip flag is set before the table-of-contents check, so comment runs stay suppressed
		// there too when comments are not extracted.
		setSkipRuns(!extractComments());

		if (isInToc())
			return super.visitCommentStart(comment);

		// The comment start is recorded when aligning at version fifteen or later, or whenever
		// comments are extracted.
		if (!FiltersVersion.isVersionUnderFifteenFileAligning() || extractComments())
			getWordObjectsCollector().collectCommentStart();

		return super.visitCommentStart(comment);
	}

	/**
	 * The writer's reader callback runs first, then lists are reset and everything still collected
	 * is flushed at ENDNOTE_LEVEL. In aligner mode it then completes XE fields before updating
	 * fields, and finally handles old revisions.
	 */
	@Override
	public int visitDocumentEnd(Document document) throws Exception {
		final WordWriterCallback writer = getWriterCallback();
		final ListHelper listHelper = getListHelper();

		if (writer != null)
			writer.handleXliffParagraphReaderCallback();

		listHelper.reset();

		getWordObjectsHandler().handleWordObjects(AbstractWordObjectsHandler.ENDNOTE_LEVEL,
				getWordObjectsCollector().getAllWordObjects());

		if (getAlignerCallback() != null) {
			final FieldsHelper fieldsHelper = getFieldsHelper();
			fieldsHelper.completeXeFields(document);
			fieldsHelper.updateFields();

			getRevisionHandler().handleOldRevisions();
		}

		return super.visitDocumentEnd(document);
	}

	/**
	 * Loads the document's revisions once into the main handler and passes the same revisions to
	 * the footnote handler, so both work from one list.
	 */
	@Override
	public int visitDocumentStart(Document document) throws Exception {
		final RevisionHandler revisionHandler = getRevisionHandler();
		revisionHandler.setDocumentRevisions(document);

		getFootnoteRevisionHandler().setDocumentRevisions(revisionHandler.getDocumentRevisions());

		return super.visitDocumentStart(document);
	}

	@Override
	public int visitFieldEnd(FieldEnd fieldEnd) throws Exception {
		// Decrementing before the content-control check keeps the depth balanced with
		// visitFieldStart, which always increments. Two nested fields give depths 1, 2, 1, 0.
		decrementInField();

		if (!isInExtractableSdt(fieldEnd))
			return super.visitFieldEnd(fieldEnd);

		getWordObjectsCollector().collectFieldEnd(fieldEnd);

		return super.visitFieldEnd(fieldEnd);
	}

	@Override
	public int visitFieldSeparator(FieldSeparator fieldSeparator) throws Exception {
		// Separators are collected only outside a table of contents and when not blocked by an
		// enclosing content control. Field starts and ends have no table-of-contents check.
		if (!isInToc() && isInExtractableSdt(fieldSeparator)) {
			getWordObjectsCollector().collectFieldSeparator(fieldSeparator);

			return super.visitFieldSeparator(fieldSeparator);
		}

		return super.visitFieldSeparator(fieldSeparator);
	}

	@Override
	public int visitFieldStart(FieldStart fieldStart) throws Exception {
		incrementInField();

		if (!isInExtractableSdt(fieldStart))
			return super.visitFieldStart(fieldStart);

		getWordObjectsCollector().collectFieldStart(fieldStart);

		return super.visitFieldStart(fieldStart);
	}

	@Override
	public int visitFootnoteEnd(Footnote footnote) throws Exception {
		if (isInToc())
			return super.visitFootnoteEnd(footnote);

		final WordFootnoteHandler footnoteHandler = WordFootnoteHandlerFactory
				.createWordFootnoteHandler(getAlignerCallback());
		// The footnote handler gets the list helper as well as the collector, so footnote content
		// and list state are handled together.
		footnoteHandler.handleFootnoteEnd(footnote, getWordObjectsCollector(), getListHelper());

		return super.visitFootnoteEnd(footnote);
	}

	@Override
	public int visitFootnoteStart(Footnote footnote) throws Exception {
		if (isInToc())
			return super.visitFootnoteStart(footnote);

		final WordFootnoteHandler footnoteHandler = WordFootnoteHandlerFactory
				.createWordFootnoteHandler(getAlignerCallback());
		footnoteHandler.handleFootnoteStart(footnote, getWordObjectsCollector(), getListHelper());

		// After the footnote start is handled, the main revision handler is updated with the
		// footnote node.
		getRevisionHandler().updateDocumentRevisions(footnote);

		return super.visitFootnoteStart(footnote);
	}

	@Override
	public int visitGroupShapeEnd(GroupShape groupShape) throws Exception {
		if (isInToc())
			return super.visitGroupShapeEnd(groupShape);

		// Flushing at inline level on entering and leaving a group shape keeps the group's text
		// separate from the text around it.
		if (_logger.isDebugEnabled())
			_logger.debug(Messages.getString("WordDocumentIterator.2")); //$NON-NLS-1$

		getWordObjectsHandler().handleWordObjects(AbstractWordObjectsHandler.INLINE_LEVEL,
				getWordObjectsCollector().getAllWordObjects());

		return super.visitGroupShapeEnd(groupShape);
	}

	@Override
	public int visitGroupShapeStart(GroupShape groupShape) throws Exception {
		if (isInToc())
			return super.visitGroupShapeStart(groupShape);

		if (_logger.isDebugEnabled())
			_logger.debug(Messages.getString("WordDocumentIterator.3")); //$NON-NLS-1$

		getWordObjectsHandler().handleWordObjects(AbstractWordObjectsHandler.INLINE_LEVEL,
				getWordObjectsCollector().getAllWordObjects());

		return super.visitGroupShapeStart(groupShape);
	}

	@Override
	public int visitOfficeMathEnd(OfficeMath officeMathEnd) throws Exception {
		// With equation extraction on, the objects collected so far are flushed at both math
		// boundaries so the equation stands apart. With it off, the boundary is only recorded in
		// the collector.
		if (isExtractEquations())
			getWordObjectsHandler().handleWordObjects(AbstractWordObjectsHandler.INLINE_LEVEL,
					getWordObjectsCollector().getAllWordObjects());
		else
			getWordObjectsCollector().collectOfficeMathEnd(officeMathEnd);

		return super.visitOfficeMathEnd(officeMathEnd);
	}

	@Override
	public int visitOfficeMathStart(OfficeMath officeMathStart) throws Exception {
		if (isExtractEquations())
			getWordObjectsHandler().handleWordObjects(AbstractWordObjectsHandler.INLINE_LEVEL,
					getWordObjectsCollector().getAllWordObjects());
		else
			getWordObjectsCollector().collectOfficeMathStart(officeMathStart);

		return super.visitOfficeMathStart(officeMathStart);
	}

	@Override
	public int visitParagraphEnd(Paragraph paragraph) throws Exception {
		if (isInToc())
			return super.visitParagraphEnd(paragraph);

		if (_logger.isDebugEnabled())
			_logger.debug(Messages.getString("WordDocumentIterator.0")); //$NON-NLS-1$

		// A content control whose first cell and paragraph were visited by hand is closed here, at
		// the end of that paragraph, unless only its title is being handled.
		if (isTableElementVisited() && !isSdtTitleOnly())
			visitSdtEnd(paragraph);

		// Paragraphs in comments, footnotes, endnotes and supported content controls keep
		// collecting, so their content is flushed at a later boundary rather than per paragraph.
		if (!isInComment() && !isInFootnote() && !isInEndnote() && !isInSdt()) {
			getWordObjectsHandler().handleWordObjects(AbstractWordObjectsHandler.COMMENT_LEVEL,
					getWordObjectsCollector().getAllWordObjects());
		}

		// Fields are queued for updating only when not writing XLIFF, matching visitDocumentEnd,
		// which updates fields only in aligner mode.
		if (!getWordObjectsCollector().isWritingXliff())
			getFieldsHelper().addFieldsFromParagraphForUpdate(paragraph);

		// Outside comments and footnotes, the main revision handler starts each paragraph fresh
		// but is first primed with the objects collected so far.
		if (!isInComment() && !isInFootnote()) {
			getRevisionHandler().reset();
			getRevisionHandler().updateDocumentRevisions(getWordObjectsCollector().getAllWordObjects());
		}

		if (isInFootnote())
			getFootnoteRevisionHandler().reset();

		return super.visitParagraphEnd(paragraph);
	}

	@Override
	public int visitParagraphStart(Paragraph paragraph) throws Exception {
		if (!isTableElementVisited()) {
			// The counter grows before the table-of-contents check, so paragraphs in a table of
			// contents still use up numbers. If two paragraphs came before, this one is reported
			// as 3.
			incrementParagraphCounter();

			if (isInToc())
				return super.visitParagraphStart(paragraph);

			if (_logger.isDebugEnabled())
				_logger.debug(Messages.getString("WordDocumentIterator.1")); //$NON-NLS-1$

			getWordObjectsCollector().collectParagraph(paragraph);

			if (isFiltersVersionUnderEleven())
				getListHelper().handleList(paragraph);

			final WordWriterCallback writerCallback = getWriterCallback();
			final WordAlignerCallback alignerCallback = getAlignerCallback();
			final int currentParagraph = getParagraphCounter();
			// Only one callback is told the paragraph started; the writer wins when present,
			// otherwise the aligner is used.
			if (writerCallback != null)
				writerCallback.startParagraph(currentParagraph);
			else
				alignerCallback.startParagraph(currentParagraph);
		}

		return super.visitParagraphStart(paragraph);
	}

	@Override
	public int visitRowEnd(Row row) throws Exception {
		if (isFiltersVersionUnderEleven() && !isInToc())
			getWordObjectsCollector().collectRowEnd();

		return super.visitRowEnd(row);
	}

	@Override
	public int visitRowStart(Row row) throws Exception {
		if (isFiltersVersionUnderEleven() && !isInToc()) {
			// Each new row of the innermost table starts its cell ordinals from zero again.
			getCellOrdinalNumber().setValue(0);
			getWordObjectsCollector().collectRowStart(row);
		}

		return super.visitRowStart(row);
	}

	@Override
	public int visitRun(Run run) throws Exception {
		if (isSkipRuns() || isInToc())
			return super.visitRun(run);

		// Revision marks are handed to the collector before the run itself, using the footnote
		// handler inside footnotes and the main handler elsewhere.
		if (isInFootnote())
			getFootnoteRevisionHandler().handle(getWordObjectsCollector(), run);
		else
			getRevisionHandler().handle(getWordObjectsCollector(), run);

		getWordObjectsCollector().collectRun(run, this);

		return super.visitRun(run);
	}

	@Override
	public int visitShapeEnd(Shape shape) throws Exception {
		// Shapes in a table of contents, and shapes inside a field when aligning for versions
		// under twelve, are passed straight to the base class.
		if ((isInToc()) || (getInField() > 0 && FiltersVersion.isVersionUnderTwelveFileAligning()))
			return super.visitShapeEnd(shape);

		// Counts descendants of the two node type codes to tell a plain shape from one with nested
		// content.
		final boolean containsParagraphs = shape.getChildNodes(8, true).getCount() > 0;
		final boolean containsTables = shape.getChildNodes(5, true).getCount() > 0;

		// A shape with neither kind of descendant goes to the revision handler as one unit, like a
		// run.
		if (!containsParagraphs && !containsTables) {
			if (isInFootnote())
				getFootnoteRevisionHandler().handle(getWordObjectsCollector(), shape);
			else
				getRevisionHandler().handle(getWordObjectsCollector(), shape);
		}

		// A shape with nested content resets whichever revision handler is active, and then the
		// main handler is primed with the current objects in either case.
		if (containsParagraphs || containsTables) {
			if (isInFootnote())
				getFootnoteRevisionHandler().reset();
			else
				getRevisionHandler().reset();

			getRevisionHandler().updateDocumentRevisions(getWordObjectsCollector().getAllWordObjects());
		}

		final WordShapeHandler wordShapeHandler = WordShapeHandlerFactory
				.createWordShapeHandler(getAlignerCallback());
		// The last argument is false at the shape's end and true at its start, so the shape
		// handler can tell which boundary it is at.
		wordShapeHandler.handleShape(getWordObjectsHandler(), getWordObjectsCollector(), shape, false);

		return super.visitShapeEnd(shape);
	}

	@Override
	public int visitShapeStart(Shape shape) throws Exception {
		if ((isInToc()) || (getInField() > 0 && FiltersVersion.isVersionUnderTwelveFileAligning()))
			return super.visitShapeStart(shape);

		final boolean containsParagraphs = shape.getChildNodes(8, true).getCount() > 0;
		final boolean containsTables = shape.getChildNodes(5, true).getCount() > 0;

		if (!containsParagraphs && !containsTables) {
			if (isInFootnote())
				getFootnoteRevisionHandler().handle(getWordObjectsCollector(), shape);
			else
				getRevisionHandler().handle(getWordObjectsCollector(), shape);
		}

		if (containsParagraphs || containsTables) {
			if (isInFootnote())
				getFootnoteRevisionHandler().reset();
			else
				getRevisionHandler().reset();
			getRevisionHandler().updateDocumentRevisions(getWordObjectsCollector().getAllWordObjects());
		}

		final WordShapeHandler wordShapeHandler = WordShapeHandlerFactory
				.createWordShapeHandler(getAlignerCallback());
		wordShapeHandler.handleShape(getWordObjectsHandler(), getWordObjectsCollector(), shape, true);

		return super.visitShapeStart(shape);
	}

	@Override
	public int visitSmartTagEnd(SmartTag smartTag) throws Exception {
		if (isInToc())
			return super.visitSmartTagEnd(smartTag);

		if (_logger.isDebugEnabled())
			_logger.debug(Messages.getString("WordDocumentIterator.4")); //$NON-NLS-1$

		// Smart tag boundaries are recorded as objects so the runs inside them stay grouped.
		getWordObjectsCollector().collectSmartTagEnd(smartTag);

		return super.visitSmartTagEnd(smartTag);
	}

	@Override
	public int visitSmartTagStart(SmartTag smartTag) throws Exception {
		if (isInToc())
			return super.visitSmartTagStart(smartTag);

		if (_logger.isDebugEnabled())
			_logger.debug(Messages.getString("WordDocumentIterator.5")); //$NON-NLS-1$

		getWordObjectsCollector().collectSmartTagStart(smartTag);

		return super.visitSmartTagStart(smartTag);
	}

	@Override
	public int visitSpecialChar(SpecialChar specialChar) throws Exception {
		if (!isInToc() && isInExtractableSdt(specialChar)) {
			getWordObjectsCollector().collectSpecialChar(specialChar);

			return super.visitSpecialChar(specialChar);
		}

		return super.visitSpecialChar(specialChar);
	}

	@Override
	public int visitStructuredDocumentTagEnd(StructuredDocumentTag sdt) throws Exception {
		if (_logger.isDebugEnabled())
			_logger.debug(Messages.getString("WordDocumentIterator.7")); //$NON-NLS-1$

		final WordObjectsCollector objectsCollector = getWordObjectsCollector();
		final WordObjectsHandler objectsHandler = getWordObjectsHandler();
		final StructuredDocumentTagProcessor sdtProcessor = getSdtProcessor();
		// The processor is shared, and a nested control may have re-initialised it since this
		// control's start, so it is set to this control again.
		sdtProcessor.init(sdt);

		// End processing mirrors the start: drop-down types need extractDropDownList, the date
		// type needs extractDateSDT, and the rich and plain text types need their own options.
		// Type 7 is always processed, and type 8 only outside a table of contents.
		if (extractSdt(sdt)) {
			switch (sdt.getSdtType()) {
			case 4:
			case 5:
				if (isExtractDropDownList()) {
					sdtProcessor.processPreselectedItemEnd(objectsCollector);
				}
				break;
			case 6:
				if (extractDateSDT()) {
					sdtProcessor.processEnd(objectsCollector);
				}
				break;
			case 7:
				sdtProcessor.processEnd(objectsCollector);
				break;
			case 8:
				if (!isInToc()) {
					sdtProcessor.processEnd(objectsCollector);
				}
				break;
			case 11:
				if (extractRichTextSDT()) {
					sdtProcessor.processEnd(objectsCollector);
				}
				break;
			case 12:
				if (extractPlainTextSDT()) {
					sdtProcessor.processEnd(objectsCollector);
				}
				break;
			default:
				break;
			}

			final int sdtLevel = sdt.getLevel();

			// Controls at level 2, 3 or 4 are flushed at COMMENT_LEVEL. Other levels are flushed
			// at inline level only when the processor does not support the control.
			if (sdtLevel == 2 || sdtLevel == 3 || sdtLevel == 4)
				objectsHandler.handleWordObjects(AbstractWordObjectsHandler.COMMENT_LEVEL,
						objectsCollector.getAllWordObjects());
			else if (!sdtProcessor.isSupported())
				objectsHandler.handleWordObjects(AbstractWordObjectsHandler.INLINE_LEVEL,
						objectsCollector.getAllWordObjects());
		}

		// Content-control mode and the in-SDT flag are cleared whether or not the control was
		// extracted.
		objectsCollector.setStructuredDocumentTag(false);

		setIsInSdt(false);
		final Node parentNode = sdt.getParentNode();

		// Runs are turned back on unless the parent has node type code 28, which the code treats
		// as a StructuredDocumentTag. The exception is a parent of type 9 that is unlocked or
		// whose delete lock is extracted, as in the type 9 start branch.
		if (parentNode.getNodeType() != 28 || ((StructuredDocumentTag) parentNode)
				.getSdtType() == 9 && (!((StructuredDocumentTag) parentNode).getLockContentControl()
						|| isExtractContentControlDeleteLock()))
			setSkipRuns(false);

		return super.visitStructuredDocumentTagEnd(sdt);
	}

	@Override
	public int visitStructuredDocumentTagStart(StructuredDocumentTag sdt) throws Exception {
		if (_logger.isDebugEnabled())
			_logger.debug(Messages.getString("WordDocumentIterator.6")); //$NON-NLS-1$

		final WordObjectsCollector objectsCollector = getWordObjectsCollector();
		final WordObjectsHandler objectsHandler = getWordObjectsHandler();
		final StructuredDocumentTagProcessor sdtProcessor = getSdtProcessor();
		sdtProcessor.init(sdt);

		// Runs are suppressed first, and each branch below decides whether to turn them back on.
		setSkipRuns(true);
		final boolean sdtSupported = sdtProcessor.isSupported();
		setIsInSdt(sdtSupported);
		sdtProcessor.processStart(objectsCollector, objectsHandler);

		switch (sdt.getSdtType()) {
		case 4:
		case 5:
			// For an extracted drop-down, the title, the list items and their end are written
			// before the preselected item is opened. Runs are then collected only when the
			// processor supports the control.
			if (isExtractDropDownList() && extractSdt(sdt)) {
				sdtProcessor.processTitle(objectsCollector, objectsHandler, !sdtSupported);
				sdtProcessor.processListItems(objectsCollector);
				sdtProcessor.processEnd(objectsCollector);
				sdtProcessor.processPreselectedItemStart(objectsCollector);
				setSkipRuns(!sdtSupported);
			}
			break;
		case 6:
			// With date extraction off, an extractable date control still gets its title written
			// when aligning for versions under twenty-two, and its runs stay skipped.
			if (extractDateSDT() && extractSdt(sdt)) {
				sdtProcessor.processTitle(objectsCollector, objectsHandler, !sdtSupported);
				setSkipRuns(!sdtSupported);
			} else if (extractSdt(sdt) && FiltersVersion.isVersionUnderTwentyTwoFileAligning())
				sdtProcessor.processTitle(objectsCollector, objectsHandler, true);
			break;
		case 7:
			if (extractSdt(sdt)) {
				sdtProcessor.processTitle(objectsCollector, objectsHandler, !sdtSupported);
				setSkipRuns(!sdtSupported);
			}
			break;
		case 8:
			if (!isInToc() && extractSdt(sdt)) {
				sdtProcessor.processTitle(objectsCollector, objectsHandler, true);
				setSkipRuns(false);
			}
			break;
		case 9:
			// Type 9 ignores extractSdt and depends only on the delete-lock option and the
			// control's lock.
			if (isExtractContentControlDeleteLock() || !sdt.getLockContentControl()) {
				sdtProcessor.processTitle(objectsCollector, objectsHandler, true);
				setSkipRuns(false);
			}
			break;
		case 11:
			if (extractRichTextSDT() && extractSdt(sdt)) {
				sdtProcessor.processTitle(objectsCollector, objectsHandler, !sdtSupported);
				setSkipRuns(!sdtSupported);
			}
			break;
		case 12:
			if (extractPlainTextSDT() && extractSdt(sdt)) {
				sdtProcessor.processTitle(objectsCollector, objectsHandler, !sdtSupported);
				setSkipRuns(!sdtSupported);
			}
			break;
		default:
			// Any other type only has its title written when extractable, and its runs stay
			// suppressed.
			if (extractSdt(sdt))
				sdtProcessor.processTitle(objectsCollector, objectsHandler, true);
			break;
		}

		return super.visitStructuredDocumentTagStart(sdt);
	}

	@Override
	public int visitTableEnd(Table table) throws Exception {
		// Pops this table's counter and goes back to the enclosing table's. When no table is left
		// open, the field keeps the popped counter until the next table start replaces it.
		if (isFiltersVersionUnderEleven() && !isInToc()) {
			getWordObjectsCollector().collectTableEnd();

			getCellOrdinalStack().pop();
			if (!getCellOrdinalStack().isEmpty())
				setCellOrdinalNumber(getCellOrdinalStack().peek());
		}

		// Direction is applied to every table, including tables in a table of contents;
		// handleTableDirection does nothing in writer mode.
		handleTableDirection(table);

		return super.visitTableEnd(table);
	}

	@Override
	public int visitTableStart(Table table) throws Exception {
		if (isFiltersVersionUnderEleven() && !isInToc()) {
			getListHelper().reset();
			getWordObjectsCollector().collectTableStart();

			// A new counter per table lets a nested table count its own cells without disturbing
			// the outer table's count.
			final MutableInt cellOrdinalNumber = new MutableInt();
			setCellOrdinalNumber(cellOrdinalNumber);
			getCellOrdinalStack().push(cellOrdinalNumber);
		}

		return super.visitTableStart(table);
	}

	/**
	 * The first matching version check wins, oldest version first, so a below-eleven version gets
	 * the below-eleven collector even though it is also below sixteen and twenty.
	 */
	private void createTranslatableObjectsCollector(ExtractionSupport extractionSupport,
			Configuration officeConfiguration, WordWriterCallback writerCallback) {

		if (FiltersVersion.isVersionUnderElevenFileAligning())
			_wordObjectsCollector = new VersionBelowElevenObjectsCollector(extractionSupport, officeConfiguration);
		else if (FiltersVersion.isVersionUnderSixteenFileAligning())
			_wordObjectsCollector = new VersionBelowSixteenObjectsCollector(extractionSupport, officeConfiguration);
		else if (FiltersVersion.isVersionUnderTwentyFileAligning())
			_wordObjectsCollector = new VersionBelowTwentyObjectsCollector(extractionSupport, officeConfiguration);
		else
			_wordObjectsCollector = new WordObjectsCollector(extractionSupport, officeConfiguration);
		if (writerCallback != null)
			_wordObjectsCollector.setIsWritingXliff(true);
	}

	private void decrementInField() {
		_inField--;
	}

	private boolean extractComments() {
		return _extractComments;
	}

	private MutableInt getCellOrdinalNumber() {
		return _cellOrdinalNumber;
	}

	private Stack<MutableInt> getCellOrdinalStack() {
		return _cellOrdinalStack;
	}

	private int getInField() {
		return _inField;
	}

	private ListHelper getListHelper() {
		return _listHelper;
	}

	private int getParagraphCounter() {
		return _paragraphCounter;
	}

	private RevisionHandler getRevisionHandler() {
		return _revisionHandler;
	}

	private void incrementInField() {
		_inField++;
	}

	private void incrementParagraphCounter() {
		_paragraphCounter++;
	}

	/**
	 * Builds the chain endnote, comment, footnote, content control, form-field help key,
	 * form-field status bar, hyperlink value, inline, and keeps its head. Every handleWordObjects
	 * call enters at the endnote handler, with the level passed by the caller. All links share the
	 * same two callbacks.
	 */
	private void initializeWordObjectsHandler(WordWriterCallback writerCallback, WordAlignerCallback alignerCallback) {
		final AbstractWordObjectsHandler inlineObjectsHandler = new WordInlineObjectsHandler(writerCallback,
				alignerCallback);
		final AbstractWordObjectsHandler hyperlinkValueObjects = new WordHyperlinkValueObjectsHandler(writerCallback,
				alignerCallback);
		final AbstractWordObjectsHandler formFieldStatusBarObjects = new WordFormFieldStatusBarObjectHandler(
				writerCallback, alignerCallback);
		final AbstractWordObjectsHandler formFieldHelpKeyObjects = new WordFormFieldHelpKeyObjectHandler(writerCallback,
				alignerCallback);
		final AbstractWordObjectsHandler structuredDocumentTagObjectsHandler = new StructuredDocumentTagObjectsHandler(
				writerCallback, alignerCallback);
		final AbstractWordObjectsHandler footnoteObjectsHandler = new WordFootnoteObjectsHandler(writerCallback,
				alignerCallback);
		final AbstractWordObjectsHandler commentObjectsHandler = new WordCommentObjectsHandler(writerCallback,
				alignerCallback);
		final AbstractWordObjectsHandler endnoteObjectsHandler = new WordEndnoteObjectsHandler(writerCallback,
				alignerCallback);

		hyperlinkValueObjects.setNextHandler(inlineObjectsHandler);
		formFieldStatusBarObjects.setNextHandler(hyperlinkValueObjects);
		formFieldHelpKeyObjects.setNextHandler(formFieldStatusBarObjects);
		structuredDocumentTagObjectsHandler.setNextHandler(formFieldHelpKeyObjects);
		footnoteObjectsHandler.setNextHandler(structuredDocumentTagObjectsHandler);
		commentObjectsHandler.setNextHandler(footnoteObjectsHandler);
		endnoteObjectsHandler.setNextHandler(commentObjectsHandler);

		_wordObjectsHandler = endnoteObjectsHandler;
	}

	private void initOptions(Configuration officeConfiguration) {
		_extractEquations = officeConfiguration.getBoolean("word.extractEquations", false);
		_extractComments = officeConfiguration.getBoolean("word.extractComments", true);
		_extractDropDownList = officeConfiguration.getBoolean("word.extractDropDownList", true);
		_extractPlainTextSDT = officeConfiguration
				.getBoolean("word.extractPlainTextContentControl", true);
		_extractRichTextSDT = officeConfiguration
				.getBoolean("word.extractRichTextContentControl", true);
		_extractDateSDT = officeConfiguration.getBoolean("word.extractDateContentControl",
				false);
		_extractContentControlEditLock = officeConfiguration
				.getBoolean("word.extractContentControlEditLock", true);
		_extractContentControlDeleteLock = officeConfiguration
				.getBoolean("word.extractContentControlDeleteLock", true);
		// Unlike the other options, this one has no default, so Commons Configuration throws
		// NoSuchElementException when the key is missing.
		_extractHiddenText = officeConfiguration.getBoolean("word.extractHiddenText");
		_changeTablesDirection = provideChangeTablesDirectionConfigPropertyValue(officeConfiguration);
	}

	/**
	 * A key given more than once comes back from getProperty as a Collection; that case yields
	 * false rather than picking one value. A missing key also yields false.
	 */
	private boolean provideChangeTablesDirectionConfigPropertyValue(Configuration configuration) {
		Object propertyPresence = configuration.getProperty("word.changeTablesDirection");

		if (propertyPresence != null && propertyPresence instanceof Collection)
			return false;

		return configuration.getBoolean("word.changeTablesDirection", false);
	}

	private boolean isExtractEquations() {
		return _extractEquations;
	}

	private boolean isExtractHiddenText() {
		return _extractHiddenText;
	}

	private boolean isFiltersVersionUnderEleven() {
		return _filtersVersionUnderEleven;
	}

	private boolean isInComment() {
		return getWordObjectsCollector().isInComment();
	}

	private boolean isInEndnote() {
		return getWordObjectsCollector().isInEndnote();
	}

	private boolean isInFootnote() {
		return getWordObjectsCollector().isInFootnote();
	}

	private boolean isInSdt() {
		return _isInSdt;
	}

	private boolean isSdtTitleOnly() {
		return _isSdtTitleOnly;
	}

	private boolean isSkipRuns() {
		return _skipRuns;
	}

	private void setCellOrdinalNumber(MutableInt cellOrdinalNumber) {
		_cellOrdinalNumber = cellOrdinalNumber;
	}

	private void setCellOrdinalStack(Stack<MutableInt> cellOrdinalStack) {
		_cellOrdinalStack = cellOrdinalStack;
	}

	private void setIsFiltersVersionUnderEleven(boolean filtersVersionUnderEleven) {
		_filtersVersionUnderEleven = filtersVersionUnderEleven;
	}

	private void setListHelper(ListHelper listHelper) {
		_listHelper = listHelper;
	}

	private void setParagraphCounter(int paragraphCounter) {
		_paragraphCounter = paragraphCounter;
	}

	protected boolean extractPlainTextSDT() {
		return _extractPlainTextSDT;
	}

	protected boolean extractRichTextSDT() {
		return _extractRichTextSDT;
	}

	protected boolean extractDateSDT() {
		return _extractDateSDT;
	}

	protected FieldsHelper getFieldsHelper() {
		return getWordObjectsCollector().getFieldsHelper();
	}

	protected StructuredDocumentTagProcessor getSdtProcessor() {
		return _sdtProcessor;
	}

	protected WordWriterCallback getWriterCallback() {
		return _writerCallback;
	}

	/**
	 * Table-of-contents state is kept by the collector; this class only reads it.
	 */
	protected boolean isInToc() {
		final WordObjectsCollector objectsCollector = getWordObjectsCollector();

		return objectsCollector.isInToc();
	}

	protected boolean isSdtEndVisited() {
		return _sdtEndVisited;
	}

	protected boolean isTableElementVisited() {
		return _tableElementVisited;
	}

	protected boolean isChangeTablesDirection() {
		return _changeTablesDirection;
	}

	protected void setIsInSdt(boolean isInSdt) {
		_isInSdt = isInSdt;
	}

	protected void setIsSdtTitleOnly(boolean isSdtTitleOnly) {
		_isSdtTitleOnly = isSdtTitleOnly;
	}

	protected void setSdtEndVisited(boolean sdtEndVisited) {
		_sdtEndVisited = sdtEndVisited;
	}

	protected void setSkipRuns(boolean skipRuns) {
		_skipRuns = skipRuns;
	}

	protected void setTableElementVisited(boolean tableElementVisited) {
		_tableElementVisited = tableElementVisited;
	}

	/**
	 * Sends a content control's first cell and that cell's first paragraph through the normal
	 * callbacks ahead of the library. The casts assume the control's first child is a Cell whose
	 * first child is a Paragraph. The flag is set last so these two manual calls are still
	 * counted.
	 */
	protected void visitCellStartAndParagraphStart(StructuredDocumentTag sdt) throws Exception {
		final Cell cell = (Cell) sdt.getFirstChild();
		visitCellStart(cell);
		final Paragraph paragraph = (Paragraph) cell.getFirstChild();
		visitParagraphStart(paragraph);
		setTableElementVisited(true);
	}

	/**
	 * Collects only the first descendant node of type code 21, cast to Run, and then suppresses
	 * the control's remaining runs.
	 */
	protected void visitRunInSdt(StructuredDocumentTag sdt) throws Exception {
		final Run run = (Run) sdt.getChild(21, 0, true);
		visitRun(run);
		setSkipRuns(true);
	}

	/**
	 * Climbs from the paragraph to its cell and then to the control that holds the cell, runs the
	 * control's end logic early, and records that it did so.
	 */
	protected void visitSdtEnd(Paragraph paragraph) throws Exception {
		final Cell cell = (Cell) paragraph.getParentNode();
		final StructuredDocumentTag sdt = (StructuredDocumentTag) cell.getParentNode();
		visitStructuredDocumentTagEnd(sdt);
		setSdtEndVisited(true);
	}

	/**
	 * Three checks must all pass: the delete lock, the edit lock, and hidden contents, each
	 * allowed by its option. A control with a delete lock is skipped when delete-lock extraction
	 * is off, whatever its other settings.
	 */
	boolean extractSdt(StructuredDocumentTag sdt) {
		return (isExtractContentControlDeleteLock() || !sdt.getLockContentControl())
				&& (isExtractContentControlEditLock() || !sdt.getLockContents())
				&& (isExtractHiddenText() || (!sdt.getContentsFont().getHidden()));
	}

	WordAlignerCallback getAlignerCallback() {
		return _alignerCallback;
	}

	ExtractionSupport getExtractionSupport() {
		return _extractionSupport;
	}

	WordObjectsCollector getWordObjectsCollector() {
		return _wordObjectsCollector;
	}

	WordObjectsHandler getWordObjectsHandler() {
		return _wordObjectsHandler;
	}

	boolean isExtractDropDownList() {
		return _extractDropDownList;
	}

	/**
	 * Only the direct parent is checked, so any node not directly inside a content control counts
	 * as extractable.
	 */
	boolean isInExtractableSdt(Node node) {
		if (node.getParentNode() instanceof StructuredDocumentTag) {
			StructuredDocumentTag sdt = (StructuredDocumentTag) node.getParentNode();
			int sdtType = sdt.getSdtType();

			// The lock clause passes when the control has no locks, when both lock options are on,
			// or when it has just one lock and that lock's option is on. Both locks with only the
			// edit option on fails every clause. The hidden-text rule and a whitelist of six type
			// codes must also pass.
			return ((!sdt.getLockContentControl() && !sdt.getLockContents())
					|| (isExtractContentControlDeleteLock() && isExtractContentControlEditLock())
					|| (sdt.getLockContentControl() && isExtractContentControlDeleteLock()
							&& !sdt.getLockContents())
					|| (sdt.getLockContents() && isExtractContentControlEditLock() && !sdt.getLockContentControl()))
					&& (isExtractHiddenText() || !sdt.getContentsFont().getHidden())
					&& (sdtType == 4 || sdtType == 5 || sdtType == 8 || sdtType == 12 || sdtType == 11
							|| sdtType == 6);
		}

		return true;
	}

	/**
	 * In aligner mode with the option on, every table gets an explicit bidi value. Tables for
	 * target languages outside the scope are set to false, which clears any bidi they already had.
	 */
	private void handleTableDirection(Table table) throws Exception {
		if (getAlignerCallback() != null) {
			if (isChangeTablesDirection()) {
				if (isLocaleInTableRTLScope(getAlignerCallback().getTargetLocale()))
					table.setBidi(true);
				else
					table.setBidi(false);
			}
		}
	}

	/**
	 * Compares only the language part of the target locale with each code in the scope list; a
	 * null locale is never in scope.
	 */
	private boolean isLocaleInTableRTLScope(Locale targetLocale) {
		if (targetLocale != null) {
			for (String languageCode : WordLanguageHelper.TableRTLLanguagesScope.getTableRTLScope())
				if (targetLocale.getLanguage().equals(languageCode))
					return true;
		}

		return false;
	}

	private RevisionHandler getFootnoteRevisionHandler() {
		return _footnoteRevisionHandler;
	}
}
