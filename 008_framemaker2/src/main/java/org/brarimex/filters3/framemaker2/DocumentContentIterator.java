/*
 * Walks a parsed document and hands each extractable piece of content to at most one of two
 * callbacks: a writer callback, which gets the object and then an end-of-paragraph signal, or an
 * aligner callback, which gets only the object. iterate fixes the top-level order: cross-reference
 * formats, variables, catalog autonumber formats, page text lines, then paragraphs. Handling a
 * paragraph also visits its hidden conditional text, anchored tables, markers and anchored-frame
 * text lines, so one paragraph can emit many objects. Configuration flags choose which sources are
 * visited. An extraction support built from the same configuration decides whether each object is
 * emitted, after orientation and inherited fonts have been set on it in place.
 */
package org.brarimex.filters3.framemaker2;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.filters3.extraction.ExtractionSupportFactory;
import org.brarimex.filters3.framemaker2.configuration.IndexMarkerSegmentationStrategy;
import org.brarimex.filters3.framemaker2.configuration.MifConfiguration;
import org.brarimex.filters3.framemaker2.configuration.VariableExtractionType;
import org.brarimex.filters3.framemaker2.elements.AnchoredFrame;
import org.brarimex.filters3.framemaker2.elements.AnchoredTable;
import org.brarimex.filters3.framemaker2.elements.AutonumberFormatting;
import org.brarimex.filters3.framemaker2.elements.Cell;
import org.brarimex.filters3.framemaker2.elements.ColumnFormat;
import org.brarimex.filters3.framemaker2.elements.CrossReferenceFormat;
import org.brarimex.filters3.framemaker2.elements.Font;
import org.brarimex.filters3.framemaker2.elements.HypertextMarker;
import org.brarimex.filters3.framemaker2.elements.Marker;
import org.brarimex.filters3.framemaker2.elements.MarkerEntry;
import org.brarimex.filters3.framemaker2.elements.MarkerEntryLevel;
import org.brarimex.filters3.framemaker2.elements.MarkerType;
import org.brarimex.filters3.framemaker2.elements.MifObject;
import org.brarimex.filters3.framemaker2.elements.MifObjectType;
import org.brarimex.filters3.framemaker2.elements.Paragraph;
import org.brarimex.filters3.framemaker2.elements.ParagraphFormat;
import org.brarimex.filters3.framemaker2.elements.Row;
import org.brarimex.filters3.framemaker2.elements.SubParagraph;
import org.brarimex.filters3.framemaker2.elements.Table;
import org.brarimex.filters3.framemaker2.elements.TableFormat;
import org.brarimex.filters3.framemaker2.elements.TableTitle;
import org.brarimex.filters3.framemaker2.elements.TextLine;
import org.brarimex.filters3.framemaker2.elements.TitleFont;
import org.brarimex.filters3.framemaker2.elements.VariableFormat;
import org.brarimex.filters3.framemaker2.handlers.inheritance.ParagraphInheritanceHandler;
import org.brarimex.filters3.framemaker2.handlers.inheritance.TextLineInheritanceHandler;

/**
 * Holds the document, the two callbacks and the helpers built once in the constructor and reused
 * for every object visited. No per-call state is kept between objects, so each visit depends only
 * on the document and the configuration.
 */
public class DocumentContentIterator {

	/**
	 * Null when built through the writer constructor; handleMifObject falls back to it only when
	 * the writer callback is null.
	 */
	private DocumentAlignerCallback _alignerCallback;

	private Document _document;

	private ExtractionSupport _extractionSupport;

	/**
	 * Parses index marker text into entries and can rebuild marker text from those entries;
	 * handleIndexMarker uses both directions.
	 */
	private IndexMarkerTextConverter _indexMarkerTextConverter;

	private ParagraphInheritanceHandler _inheritanceHandler;

	private MifConfiguration _mifConfiguration;

	private ParagraphContentTransformer _paragraphContentTransformer;

	private TextLineInheritanceHandler _textLineInheritanceHandler;

	private DocumentWriterCallback _writerCallback;

	/**
	 * Obtained from ParagraphSplitterFactory; consulted only when breaking paragraphs on hard
	 * returns is configured.
	 */
	private ParagraphSplitter _paragraphSplitter;

	/**
	 * Aligning mode: the writer callback is left null, so handleMifObject goes to the aligner and
	 * endParagraph does nothing.
	 */
	public DocumentContentIterator(Document document, DocumentAlignerCallback alignerCallback,
			MifConfiguration mifConfiguration) {
		this(document, null, alignerCallback, mifConfiguration);
	}

	/**
	 * Writing mode: the aligner callback is left null, so handleIndexMarker does not write rebuilt
	 * text back into markers.
	 */
	public DocumentContentIterator(Document document, DocumentWriterCallback writerCallback,
			MifConfiguration mifConfiguration) {
		this(document, writerCallback, null, mifConfiguration);
	}

	private DocumentContentIterator(Document document, DocumentWriterCallback writerCallback,
			DocumentAlignerCallback alignerCallback, MifConfiguration mifConfiguration) {
		_document = document;
		_writerCallback = writerCallback;
		_alignerCallback = alignerCallback;
		// The factory gets two null arguments and the configuration exported as Apache Commons
		// Configuration, so extractability follows the same settings that drive the flags below.
		_extractionSupport = new ExtractionSupportFactory().getExtractionSupport(null, null,
				mifConfiguration.exportAsApacheCommonsConfiguration());
		_mifConfiguration = mifConfiguration;
		// Both inheritance handlers read the document's own paragraph and font catalogs, as
		// fetched at construction time.
		_inheritanceHandler = new ParagraphInheritanceHandler(document.getParagraphCatalog(),
				document.getFontCatalog());
		_textLineInheritanceHandler = new TextLineInheritanceHandler(document.getParagraphCatalog(),
				document.getFontCatalog());
		_paragraphContentTransformer = new ParagraphContentTransformer();
		_indexMarkerTextConverter = new IndexMarkerTextConverter();
		_paragraphSplitter = ParagraphSplitterFactory.getParagraphSplitter();
	}

	public ParagraphInheritanceHandler getInheritanceHandler() {
		return _inheritanceHandler;
	}

	/**
	 * The callback receives objects in exactly this sequence, so reordering these calls changes
	 * the order of everything emitted.
	 */
	public void iterate() {
		iterateCrossReferenceFormats();
		iterateVariables();
		iterateAutonumberFormattingsFromCatalog();
		iteratePagesTextLines();
		iterateParagraphs();
	}

	/**
	 * When the version check does not report under-six file aligning, the marker's type name is
	 * tried first. The type code is the fallback when that lookup is skipped or gives null. The
	 * result can still be null; callers either test for null or compare against a constant.
	 */
	private MarkerType detectMarkerType(Marker marker) {
		MarkerType markerType = null;
		if (!FiltersVersionUtils.isVersionUnderSixFileAligning()) {
			markerType = MarkerType.getTypeByTypeName(marker.getTypeName());
		}
		if (markerType == null) {
			markerType = MarkerType.getType(marker.getType());
		}
		return markerType;
	}

	private DocumentAlignerCallback getAlignerCallback() {
		return _alignerCallback;
	}

	private Map<String, CrossReferenceFormat> getCrossReferenceFormats() {
		return getDocument().getCrossReferenceFormats();
	}

	/**
	 * Returns null when no paragraph format is registered under the tag, or when the format has no
	 * font.
	 */
	private Font getFontFromParagraphCatalog(String paragraphFontTag) {
		ParagraphFormat paragraphFormat = getParagraphCatalog().get(paragraphFontTag);
		return paragraphFormat != null ? paragraphFormat.getParagraphFormatFont() : null;
	}

	private IndexMarkerTextConverter getIndexMarkerTextConverter() {
		return _indexMarkerTextConverter;
	}

	private Map<String, ParagraphFormat> getParagraphCatalog() {
		return getDocument().getParagraphCatalog();
	}

	private ParagraphContentTransformer getParagraphContentTransformer() {
		return _paragraphContentTransformer;
	}

	private Table getTable(String tableId) {
		return getTables().get(tableId);
	}

	private Map<String, TableFormat> getTableCatalog() {
		return getDocument().getTableCatalog();
	}

	private TableFormat getTableFormatFromTableCatalog(String tableId) {
		return getTableCatalog().get(tableId);
	}

	private Map<String, Table> getTables() {
		return getDocument().getTables();
	}

	private Map<String, PageType> getTextFramesLocations() {
		return getDocument().getTextFramesLocations();
	}

	private TextLineInheritanceHandler getTextLineInheritanceHandler() {
		return _textLineInheritanceHandler;
	}

	private Map<String, PageType> getTextLinesLocations() {
		return getDocument().getTextLineLocations();
	}

	private Map<String, VariableFormat> getVariableFormats() {
		return getDocument().getVariableFormats();
	}

	private DocumentWriterCallback getWriterCallback() {
		return _writerCallback;
	}

	/**
	 * Unlike handleParagraph, content is transformed before the paragraph is updated. The update
	 * and emission happen only when the transformed paragraph is extractable. Anchored tables are
	 * visited even when the paragraph itself is not emitted.
	 */
	private void handleConditionalTextParagraphContent(List<Paragraph> hiddenConditionalTextParagraphs) {
		for (Paragraph paragraph : hiddenConditionalTextParagraphs) {
			if (!getMifConfiguration().isExtractTextInset() && isCompletelyInTextInset(paragraph)) {
				return;
			}
			transformParagraphContent(paragraph);
			if (paragraph.isExtractable(getExtractionSupport())) {
				updateParagraph(paragraph);
				handleMifObject(paragraph);
				endParagraph();
			}
			iterateParagraphTables(paragraph);
		}
	}

	/**
	 * Two conditions must both hold: the header/footer flag, and the extraction support accepting
	 * the marker's raw text.
	 */
	private void handleHeaderFooterMarker(Marker marker) {
		if (getMifConfiguration().isExtractHeaderFooterMarkers()
				&& getExtractionSupport().isExtractable(marker.getText())) {
			handleMifObject(marker);
			endParagraph();
		}
	}

	/**
	 * The BREAK strategy emits every level of every entry as its own object; any other strategy
	 * emits whole entries. In aligning mode the marker text is rebuilt from the same entry objects
	 * that were passed to the aligner and stored back on the marker.
	 */
	private void handleIndexMarker(Marker marker) {
		if (getMifConfiguration().isExtractIndexMarkers()) {
			IndexMarkerTextConverter indexMarkerTextConverter = getIndexMarkerTextConverter();
			List<MarkerEntry> markerEntries = indexMarkerTextConverter.createMarkerEntriesFromText(marker.getText());
			if (IndexMarkerSegmentationStrategy.BREAK == getMifConfiguration().getIndexMarkerSegmentationStrategy()) {
				iterateIndexMarkerEntryLevels(markerEntries);
			} else {
				iterateIndexMarkerEntries(markerEntries);
			}
			if (getAlignerCallback() != null) {
				marker.setText(indexMarkerTextConverter.createMarkerTextFromEntries(markerEntries));
			}
		}
	}

	/**
	 * Builds a body-cell font in four layers. First the catalog column's paragraph-tag font,
	 * started with createCopy. Then the catalog column's own font is merged in. Then the local
	 * table format's tag font and its own column font are merged with mergeStyles. Whichever layer
	 * exists first becomes the base and later layers merge onto it. Columns are looked up by the
	 * index as a decimal string, so column 2 uses key "2". The result is null when no layer
	 * exists.
	 */
	private Font inheritBodyColumnFont(Table table, TableFormat tableFormat, int columnIndex) {
		Font inheritedFont = null;
		if (tableFormat != null) {
			ColumnFormat columnFormat = tableFormat.getColumnCatalog()
					.get(Integer.toString(columnIndex));
			if (columnFormat != null) {
				if (columnFormat.bodyParagraphFontTagExists()) {
					inheritedFont = getFontFromParagraphCatalog(columnFormat.getBodyParagraphFontTag())
							.createCopy();
				}
				if (columnFormat.bodyParagraphFontExists()) {
					Font bodyParagraphFont = columnFormat.getBodyParagraphFont();
					if (inheritedFont == null) {
						inheritedFont = bodyParagraphFont.createCopy();
					} else {
						inheritedFont.mergeStyles(bodyParagraphFont);
					}
				}
			}
		}
		// The table's local format is applied after the catalog format, so its styles are merged
		// last.
		if (table.tableFormatExists()) {
			TableFormat localTableFormat = table.getTableFormat();
			ColumnFormat localColumnFormat = localTableFormat.getColumnCatalog()
					.get(Integer.toString(columnIndex));
			if (localColumnFormat != null) {
				if (localColumnFormat.bodyParagraphFontTagExists()) {
					Font localBodyParagraphFont = getFontFromParagraphCatalog(
							localColumnFormat.getBodyParagraphFontTag());
					if (inheritedFont == null) {
						inheritedFont = localBodyParagraphFont.createCopy();
					} else {
						inheritedFont.mergeStyles(localBodyParagraphFont);
					}
				}
				if (localColumnFormat.bodyParagraphFontExists()) {
					Font localBodyParagraphFont = localColumnFormat.getBodyParagraphFont();
					if (inheritedFont == null) {
						inheritedFont = localBodyParagraphFont.createCopy();
					} else {
						inheritedFont.mergeStyles(localBodyParagraphFont);
					}
				}
			}
		}
		return inheritedFont;
	}

	/**
	 * Same four-layer merge as inheritBodyColumnFont, reading the footer tag and footer font of
	 * the column format.
	 */
	private Font inheritFooterColumnFont(Table table, TableFormat tableFormat, int columnIndex) {
		Font inheritedFont = null;
		if (tableFormat != null) {
			ColumnFormat columnFormat = tableFormat.getColumnCatalog()
					.get(Integer.toString(columnIndex));
			if (columnFormat != null) {
				if (columnFormat.footerParagraphFontTagExists()) {
					inheritedFont = getFontFromParagraphCatalog(columnFormat.getFooterParagraphFontTag())
							.createCopy();
				}
				if (columnFormat.footerParagraphFontExists()) {
					Font footerParagraphFont = columnFormat.getFooterParagraphFont();
					if (inheritedFont == null) {
						inheritedFont = footerParagraphFont.createCopy();
					} else {
						inheritedFont.mergeStyles(footerParagraphFont);
					}
				}
			}
		}
		if (table.tableFormatExists()) {
			TableFormat localTableFormat = table.getTableFormat();
			ColumnFormat localColumnFormat = localTableFormat.getColumnCatalog()
					.get(Integer.toString(columnIndex));
			if (localColumnFormat != null) {
				if (localColumnFormat.footerParagraphFontTagExists()) {
					Font localFooterParagraphFont = getFontFromParagraphCatalog(
							localColumnFormat.getFooterParagraphFontTag());
					if (inheritedFont == null) {
						inheritedFont = localFooterParagraphFont.createCopy();
					} else {
						inheritedFont.mergeStyles(localFooterParagraphFont);
					}
				}
				if (localColumnFormat.footerParagraphFontExists()) {
					Font localFooterParagraphFont = localColumnFormat.getFooterParagraphFont();
					if (inheritedFont == null) {
						inheritedFont = localFooterParagraphFont.createCopy();
					} else {
						inheritedFont.mergeStyles(localFooterParagraphFont);
					}
				}
			}
		}
		return inheritedFont;
	}

	/**
	 * Same four-layer merge as inheritBodyColumnFont, reading the header tag and header font of
	 * the column format.
	 */
	private Font inheritHeaderColumnFont(Table table, TableFormat tableFormat, int columnIndex) {
		Font inheritedFont = null;
		if (tableFormat != null) {
			ColumnFormat columnFormat = tableFormat.getColumnCatalog()
					.get(Integer.toString(columnIndex));
			if (columnFormat != null) {
				if (columnFormat.headerParagraphFontTagExists()) {
					inheritedFont = getFontFromParagraphCatalog(columnFormat.getHeaderParagraphFontTag())
							.createCopy();
				}
				if (columnFormat.headerParagraphFontExists()) {
					Font headerParagraphFont = columnFormat.getHeaderParagraphFont();
					if (inheritedFont == null) {
						inheritedFont = headerParagraphFont.createCopy();
					} else {
						inheritedFont.mergeStyles(headerParagraphFont);
					}
				}
			}
		}
		if (table.tableFormatExists()) {
			TableFormat localTableFormat = table.getTableFormat();
			ColumnFormat localColumnFormat = localTableFormat.getColumnCatalog()
					.get(Integer.toString(columnIndex));
			if (localColumnFormat != null) {
				if (localColumnFormat.headerParagraphFontTagExists()) {
					Font localHeaderParagraphFont = getFontFromParagraphCatalog(
							localColumnFormat.getHeaderParagraphFontTag());
					if (inheritedFont == null) {
						inheritedFont = localHeaderParagraphFont.createCopy();
					} else {
						inheritedFont.mergeStyles(localHeaderParagraphFont);
					}
				}
				if (localColumnFormat.headerParagraphFontExists()) {
					Font localHeaderParagraphFont = localColumnFormat.getHeaderParagraphFont();
					if (inheritedFont == null) {
						inheritedFont = localHeaderParagraphFont.createCopy();
					} else {
						inheritedFont.mergeStyles(localHeaderParagraphFont);
					}
				}
			}
		}
		return inheritedFont;
	}

	/**
	 * Layers the title font: catalog tag font, catalog title font, local tag font, local title
	 * font. Unlike the column variants, a tag that resolves to no font is skipped here instead of
	 * being copied. The local title font is consulted only when titleFontExists reports one.
	 */
	private Font inheritTitleFont(Table table, TableFormat tableFormat) {
		Font inheritedFont = null;
		if (tableFormat != null) {
			TitleFont catalogTitleFont = tableFormat.getTitleFont();
			if (catalogTitleFont != null) {
				if (catalogTitleFont.paragraphFontTagExists()) {
					Font titleParagraphTagFont = getFontFromParagraphCatalog(catalogTitleFont.getParagraphFontTag());
					if (titleParagraphTagFont != null) {
						inheritedFont = titleParagraphTagFont.createCopy();
					}
				}
				if (catalogTitleFont.paragraphFontExists()) {
					Font titleParagraphFont = catalogTitleFont.getParagraphFont();
					if (inheritedFont == null) {
						inheritedFont = titleParagraphFont.createCopy();
					} else {
						inheritedFont.mergeStyles(titleParagraphFont);
					}
				}
			}
		}
		if (table.tableFormatExists()) {
			TableFormat localTableFormat = table.getTableFormat();
			if (localTableFormat.titleFontExists()) {
				TitleFont localTitleFont = localTableFormat.getTitleFont();
				if (localTitleFont.paragraphFontTagExists()) {
					Font localTitleParagraphTagFont = getFontFromParagraphCatalog(
							localTitleFont.getParagraphFontTag());
					if (localTitleParagraphTagFont != null) {
						if (inheritedFont == null) {
							inheritedFont = localTitleParagraphTagFont.createCopy();
						} else {
							inheritedFont.mergeStyles(localTitleParagraphTagFont);
						}
					}
				}
				if (localTitleFont.paragraphFontExists()) {
					Font localTitleParagraphFont = localTitleFont.getParagraphFont();
					if (inheritedFont == null) {
						inheritedFont = localTitleParagraphFont.createCopy();
					} else {
						inheritedFont.mergeStyles(localTitleParagraphFont);
					}
				}
			}
		}
		return inheritedFont;
	}

	/**
	 * Text lines are located by unique id; an id with no recorded location compares as null and
	 * counts as not hidden.
	 */
	private boolean isOnHiddenPage(TextLine textLine) {
		return getTextLinesLocations().get(textLine.getUniqueId()) == PageType.HIDDEN_PAGE;
	}

	/**
	 * Any of the three master page types counts; an unknown location returns false.
	 */
	private boolean isOnMasterPage(TextLine textLine) {
		Map<String, PageType> textLinesLocations = getTextLinesLocations();
		PageType pageType = textLinesLocations.get(textLine.getUniqueId());
		if (pageType == PageType.LEFT_MASTER_PAGE || pageType == PageType.RIGHT_MASTER_PAGE
				|| pageType == PageType.OTHER_MASTER_PAGE) {
			return true;
		}
		return false;
	}

	private boolean isOnReferencePage(TextLine textLine) {
		Map<String, PageType> textLinesLocations = getTextLinesLocations();
		PageType pageType = textLinesLocations.get(textLine.getUniqueId());
		if (pageType == PageType.REFERENCE_PAGE) {
			return true;
		}
		return false;
	}

	/**
	 * Every extractable variable format is emitted, used or not.
	 */
	private void iterateAllVariables() {
		Collection<VariableFormat> variableFormats = getVariableFormats().values();
		if (variableFormats != null) {
			for (VariableFormat variableFormat : variableFormats) {
				if (variableFormat.isExtractable(getExtractionSupport())) {
					handleMifObject(variableFormat);
					endParagraph();
				}
			}
		}
	}

	/**
	 * Covers only the formats in the paragraph catalog. Autonumbering attached to an individual
	 * paragraph's format is emitted during paragraph handling by processLocalAutonumberFormatting.
	 */
	private void iterateAutonumberFormattingsFromCatalog() {
		if (getMifConfiguration().isExtractAutonumberFormatting()) {
			Map<String, ParagraphFormat> paragraphCatalog = getParagraphCatalog();
			Collection<ParagraphFormat> paragraphCatalogValues = paragraphCatalog.values();
			for (ParagraphFormat paragraphFormat : paragraphCatalogValues) {
				AutonumberFormatting autonumberFormatting = paragraphFormat.getAutonumberFormatting();
				if (autonumberFormatting != null && autonumberFormatting.isExtractable(getExtractionSupport())) {
					handleMifObject(autonumberFormatting);
					endParagraph();
				}
			}
		}
	}

	/**
	 * Each cell paragraph goes through the full handleParagraph path, so tables, markers and
	 * frames anchored inside a cell are visited recursively.
	 */
	private void iterateBodyCells(Table table) {
		List<Row> bodyRows = table.getBodyRows();
		if (!bodyRows.isEmpty()) {
			for (Row row : bodyRows) {
				List<Cell> cells = row.getCells();
				if (!cells.isEmpty()) {
					for (Cell cell : cells) {
						List<Paragraph> cellParagraphs = cell.getParagraphs();
						for (Paragraph paragraph : cellParagraphs) {
							handleParagraph(paragraph);
						}
					}
				}
			}
		}
	}

	/**
	 * The map is fetched once for the null check and again for its values; both calls return the
	 * document's map.
	 */
	private void iterateCrossReferenceFormats() {
		if (getMifConfiguration().isExtractCrossReferenceDefinitions()) {
			Map<String, CrossReferenceFormat> crossReferenceFormats = getCrossReferenceFormats();
			if (crossReferenceFormats != null) {
				Collection<CrossReferenceFormat> crossReferenceFormatsValues = getCrossReferenceFormats().values();
				for (CrossReferenceFormat crossReferenceFormat : crossReferenceFormatsValues) {
					if (crossReferenceFormat.isExtractable(getExtractionSupport())) {
						handleMifObject(crossReferenceFormat);
						endParagraph();
					}
				}
			}
		}
	}

	/**
	 * Same traversal as iterateBodyCells, over the footer rows.
	 */
	private void iterateFooterCells(Table table) {
		List<Row> footerRows = table.getFooterRows();
		if (!footerRows.isEmpty()) {
			for (Row row : footerRows) {
				List<Cell> cells = row.getCells();
				if (!cells.isEmpty()) {
					for (Cell cell : cells) {
						List<Paragraph> cellParagraphs = cell.getParagraphs();
						for (Paragraph paragraph : cellParagraphs) {
							handleParagraph(paragraph);
						}
					}
				}
			}
		}
	}

	/**
	 * Same traversal as iterateBodyCells, over the header rows.
	 */
	private void iterateHeaderCells(Table table) {
		List<Row> headerRows = table.getHeaderRows();
		if (!headerRows.isEmpty()) {
			for (Row row : headerRows) {
				List<Cell> cells = row.getCells();
				if (!cells.isEmpty()) {
					for (Cell cell : cells) {
						List<Paragraph> cellParagraphs = cell.getParagraphs();
						for (Paragraph paragraph : cellParagraphs) {
							handleParagraph(paragraph);
						}
					}
				}
			}
		}
	}

	private void iterateIndexMarkerEntries(List<MarkerEntry> markerEntries) {
		for (MarkerEntry markerEntry : markerEntries) {
			if (markerEntry.isExtractable(getExtractionSupport())) {
				handleMifObject(markerEntry);
				endParagraph();
			}
		}
	}

	/**
	 * Each level is judged and emitted separately. An entry with three levels can therefore
	 * produce up to three objects, each followed by its own end of paragraph.
	 */
	private void iterateIndexMarkerEntryLevels(List<MarkerEntry> markerEntries) {
		for (MarkerEntry markerEntry : markerEntries) {
			for (MarkerEntryLevel markerEntryLevel : markerEntry.getLevels()) {
				if (markerEntryLevel.isExtractable(getExtractionSupport())) {
					handleMifObject(markerEntryLevel);
					endParagraph();
				}
			}
		}
	}

	/**
	 * Visits only markers whose detected type is INDEX; a null type fails the comparison and is
	 * skipped.
	 */
	void iterateIndexMarkers(Paragraph paragraph) {
		if (paragraph.containsObjectOfType(MifObjectType.MARKER)) {
			List<MifObject> markerObjects = paragraph.getObjects(MifObjectType.MARKER);
			for (MifObject markerObject : markerObjects) {
				Marker marker = (Marker) markerObject;
				if (MarkerType.INDEX == detectMarkerType(marker)) {
					handleIndexMarker(marker);
				}
			}
		}
	}

	/**
	 * Runs before iterateParagraphs(List), so master-page paragraphs are emitted ahead of all body
	 * paragraphs.
	 */
	private void iterateMasterPageParagraphs(List<Paragraph> paragraphs) {
		for (int i = 0; i < paragraphs.size(); i++) {
			Paragraph paragraph = paragraphs.get(i);
			if (isOnMasterPage(paragraph)) {
				handleParagraph(paragraph);
			}
		}
	}

	/**
	 * A text line is emitted only when four conditions all pass. Reference pages must be allowed
	 * or it must not be on one. Master pages must be allowed or it must not be on one. It must not
	 * be on a hidden page. It must be extractable. For example, a line on a reference page with
	 * reference extraction off is skipped, and a line on a hidden page is skipped whatever the
	 * flags. Direction is set from the document orientation before fonts are updated and the line
	 * is emitted.
	 */
	private void iteratePagesTextLines() {
		List<TextLine> textLines = getDocument().getPagesTextLines();
		MifConfiguration mifConfiguration = getMifConfiguration();
		for (TextLine textLine : textLines) {
			if ((mifConfiguration.isExtractReferencePages() || !isOnReferencePage(textLine))
					&& (mifConfiguration.isExtractMasterPages() || !isOnMasterPage(textLine))
					&& !isOnHiddenPage(textLine) && textLine.isExtractable(getExtractionSupport())) {
				textLine.setDirection(getDocument().getDocumentOrientation());
				getTextLineInheritanceHandler().updateTextLineFonts(textLine);
				handleMifObject(textLine);
				endParagraph();
			}
		}
	}

	/**
	 * Master-page and hidden-page paragraphs are always excluded here, because master pages have
	 * their own pass. Reference-page paragraphs need the flag. A paragraph whose text rect has no
	 * recorded location passes every test and is handled.
	 */
	private void iterateParagraphs(List<Paragraph> paragraphs) {
		for (int i = 0; i < paragraphs.size(); i++) {
			Paragraph paragraph = paragraphs.get(i);
			if (!isOnMasterPage(paragraph) && !isOnHiddenPage(paragraph)) {
				if (!isOnReferencePage(paragraph) || getMifConfiguration().isExtractReferencePages()) {
					handleParagraph(paragraph);
				}
			}
		}
	}

	/**
	 * Orientation is created from the document orientation and table catalog before any cell is
	 * visited. Content is then emitted as title, header rows, body rows, footer rows.
	 */
	private void iterateTable(String tableId) {
		Table table = getTable(tableId);
		table.createOrientation(getDocument().getDocumentOrientation(), getTableCatalog());
		iterateTitleParagraphs(table);
		iterateHeaderCells(table);
		iterateBodyCells(table);
		iterateFooterCells(table);
	}

	private void iterateTitleParagraphs(Table table) {
		TableTitle tableTitle = table.getTitle();
		if (tableTitle != null) {
			for (Paragraph paragraph : tableTitle.getParagraphs()) {
				handleParagraph(paragraph);
			}
		}
	}

	/**
	 * Emits a variable format only when it is both extractable and marked as used.
	 */
	private void iterateUsedVariables() {
		Collection<VariableFormat> variableFormats = getVariableFormats().values();
		if (variableFormats != null) {
			for (VariableFormat variableFormat : variableFormats) {
				if (variableFormat.isExtractable(getExtractionSupport()) && variableFormat.isUsed()) {
					handleMifObject(variableFormat);
					endParagraph();
				}
			}
		}
	}

	/**
	 * Any configuration value other than ALL or USED emits no variables.
	 */
	private void iterateVariables() {
		VariableExtractionType extractVariables = getMifConfiguration().getExtractVariables();
		switch (extractVariables) {
		case ALL:
			iterateAllVariables();
			break;
		case USED:
			iterateUsedVariables();
			break;
		default:
			return;
		}
	}

	/**
	 * Only the writer receives paragraph boundaries; in aligning mode this does nothing.
	 */
	void endParagraph() {
		DocumentWriterCallback writerCallback = getWriterCallback();
		if (writerCallback != null) {
			writerCallback.endParagraph();
		}
	}

	Document getDocument() {
		return _document;
	}

	ExtractionSupport getExtractionSupport() {
		return _extractionSupport;
	}

	MifConfiguration getMifConfiguration() {
		return _mifConfiguration;
	}

	ParagraphSplitter getParagraphSplitter() {
		return _paragraphSplitter;
	}

	/**
	 * The writer callback takes precedence; the aligner is used only when no writer is set, and
	 * with neither set the object is dropped.
	 */
	void handleMifObject(MifObject mifObject) {
		DocumentWriterCallback writerCallback = getWriterCallback();
		if (writerCallback != null) {
			writerCallback.write(mifObject);
		} else {
			DocumentAlignerCallback alignerCallback = getAlignerCallback();
			if (alignerCallback != null) {
				alignerCallback.align(mifObject);
			}
		}
	}

	/**
	 * The paragraph is updated before the text inset test, so orientation and fonts are set even
	 * on paragraphs that are then skipped. Content transformation and local autonumber emission
	 * come before the paragraph itself, so the autonumber format reaches the callback first. When
	 * hard-return breaking is on and the splitter accepts the paragraph, only its sub-paragraphs
	 * are emitted, never the whole. Hidden conditional text, tables, markers and anchored frames
	 * are visited even if the paragraph was not extractable.
	 */
	void handleParagraph(Paragraph paragraph) {
		MifConfiguration mifConfiguration = getMifConfiguration();
		updateParagraph(paragraph);
		if (mifConfiguration.isExtractTextInset() || !isCompletelyInTextInset(paragraph)) {
			transformParagraphContent(paragraph);
			processLocalAutonumberFormatting(paragraph);
			ParagraphSplitter paragraphSplitter = getParagraphSplitter();
			if (mifConfiguration.isBreakParagraphOnHardReturn() && paragraphSplitter.isSplittable(paragraph)) {
				iterateSubParagraphs(paragraphSplitter.split(paragraph));
			} else if (paragraph.isExtractable(getExtractionSupport())) {
				handleMifObject(paragraph);
				endParagraph();
			}
			iterateHiddenConditionalTextParagraphs(paragraph);
			iterateParagraphTables(paragraph);
			iterateMarkers(paragraph);
			iterateTextLines(paragraph);
		}
	}

	/**
	 * Membership test against the document's collection of paragraphs that lie entirely inside a
	 * text inset.
	 */
	boolean isCompletelyInTextInset(Paragraph paragraph) {
		return getDocument().getTextInsetParagraphs().contains(paragraph);
	}

	/**
	 * Paragraphs are located by text rect id, whereas text lines are located by their unique id.
	 */
	boolean isOnHiddenPage(Paragraph paragraph) {
		return getTextFramesLocations().get(paragraph.getTextRectId()) == PageType.HIDDEN_PAGE;
	}

	boolean isOnMasterPage(Paragraph paragraph) {
		Map<String, PageType> textFramesLocations = getTextFramesLocations();
		PageType pageType = textFramesLocations.get(paragraph.getTextRectId());
		if (pageType == PageType.LEFT_MASTER_PAGE || pageType == PageType.RIGHT_MASTER_PAGE
				|| pageType == PageType.OTHER_MASTER_PAGE) {
			return true;
		}
		return false;
	}

	boolean isOnReferencePage(Paragraph paragraph) {
		Map<String, PageType> textFramesLocations = getTextFramesLocations();
		PageType pageType = textFramesLocations.get(paragraph.getTextRectId());
		if (pageType == PageType.REFERENCE_PAGE) {
			return true;
		}
		return false;
	}

	/**
	 * Resolves the marker type with MarkerType.getType alone, not detectMarkerType. The marker
	 * text with its first character dropped is the key into the hidden marker paragraph map, so
	 * "#abc" looks up "abc". The text must therefore have at least one character.
	 */
	void iterateHiddenConditionalTextParagraphs(Paragraph paragraph) {
		if (getMifConfiguration().isExtractHiddenConditionalText()
				&& paragraph.containsObjectOfType(MifObjectType.MARKER)) {
			List<MifObject> markers = paragraph.getObjects(MifObjectType.MARKER);
			for (MifObject mifObject : markers) {
				Marker marker = (Marker) mifObject;
				if (MarkerType.getType(marker.getType()) == MarkerType.CONDITIONAL_TEXT) {
					String markerId = marker.getText();
					List<Paragraph> hiddenConditionalTextParagraphs = getDocument()
							.getHiddenMarkerParagraphs().get(markerId.substring(1));
					if (hiddenConditionalTextParagraphs != null) {
						handleConditionalTextParagraphContent(hiddenConditionalTextParagraphs);
					}
				}
			}
		}
	}

	/**
	 * Plain and hypertext markers are fetched together and cast to Marker. Index, hypertext and
	 * both header/footer types are dispatched; every other type, and a null type, is ignored.
	 */
	void iterateMarkers(Paragraph paragraph) {
		if (paragraph.containsObjectsOfTypes(
				new MifObjectType[] { MifObjectType.MARKER, MifObjectType.HYPERTEXT_MARKER })) {
			List<MifObject> markerObjects = paragraph
					.getObjects(new MifObjectType[] { MifObjectType.MARKER, MifObjectType.HYPERTEXT_MARKER });
			for (MifObject markerObject : markerObjects) {
				Marker marker = (Marker) markerObject;
				MarkerType markerType = detectMarkerType(marker);
				if (markerType != null) {
					switch (markerType) {
					case INDEX:
						handleIndexMarker(marker);
						break;
					case HYPERTEXT:
						handleHyperTextMarker((HypertextMarker) marker);
						break;
					case HEADER_FOOTER_1:
					case HEADER_FOOTER_2:
						handleHeaderFooterMarker(marker);
						break;
					}
				}
			}
		}
	}

	private void handleHyperTextMarker(HypertextMarker marker) {
		if (marker.isExtractable(getExtractionSupport())) {
			handleMifObject(marker);
			endParagraph();
		}
	}

	/**
	 * The master-page pass runs only when master pages are configured for extraction; the general
	 * pass always runs.
	 */
	void iterateParagraphs() {
		List<Paragraph> paragraphs = getDocument().getParagraphs();
		if (getMifConfiguration().isExtractMasterPages()) {
			iterateMasterPageParagraphs(paragraphs);
		}
		iterateParagraphs(paragraphs);
	}

	/**
	 * Each anchored table is resolved by id against the document's table map and traversed in
	 * full.
	 */
	void iterateParagraphTables(Paragraph paragraph) {
		if (paragraph.containsObjectOfType(MifObjectType.ANCHORED_TABLE)) {
			List<MifObject> anchoredTables = paragraph.getObjects(MifObjectType.ANCHORED_TABLE);
			for (MifObject mifObject : anchoredTables) {
				iterateTable(((AnchoredTable) mifObject).getId());
			}
		}
	}

	/**
	 * Each sub-paragraph is judged and emitted independently, with its own end of paragraph.
	 */
	void iterateSubParagraphs(List<SubParagraph> subParagraphs) {
		for (Paragraph subParagraph : subParagraphs) {
			if (subParagraph.isExtractable(getExtractionSupport())) {
				handleMifObject(subParagraph);
				endParagraph();
			}
		}
	}

	/**
	 * Text lines are found through the anchored frame id. Unlike iteratePagesTextLines, there is
	 * no page-location filtering and no direction setting here, only font inheritance.
	 */
	void iterateTextLines(Paragraph paragraph) {
		if (paragraph.containsObjectOfType(MifObjectType.ANCHORED_FRAME)) {
			List<MifObject> anchoredFrames = paragraph.getObjects(MifObjectType.ANCHORED_FRAME);
			for (MifObject mifObject : anchoredFrames) {
				List<TextLine> textLines = getDocument().getAframesTextLines()
						.get(((AnchoredFrame) mifObject).getId());
				if (textLines != null) {
					for (TextLine textLine : textLines) {
						if (textLine.isExtractable(getExtractionSupport())) {
							getTextLineInheritanceHandler().updateTextLineFonts(textLine);
							handleMifObject(textLine);
							endParagraph();
						}
					}
				}
			}
		}
	}

	/**
	 * Emits the autonumber format of this paragraph's own format, when extraction of autonumbering
	 * is on and the format accepts it.
	 */
	void processLocalAutonumberFormatting(Paragraph paragraph) {
		if (getMifConfiguration().isExtractAutonumberFormatting()) {
			ParagraphFormat paragraphFormat = paragraph.getParagraphFormat();
			if (paragraphFormat != null) {
				AutonumberFormatting autonumberFormatting = paragraphFormat.getAutonumberFormatting();
				if (autonumberFormatting != null && autonumberFormatting.isExtractable(getExtractionSupport())) {
					handleMifObject(autonumberFormatting);
					endParagraph();
				}
			}
		}
	}

	/**
	 * Each rewrite runs only when the matching content is not extracted. The rewrite happens
	 * before any extractability check, so those checks see the transformed content.
	 */
	void transformParagraphContent(Paragraph paragraph) {
		ParagraphContentTransformer paragraphContentTransformer = getParagraphContentTransformer();
		if (!getMifConfiguration().isExtractTextInset()) {
			paragraphContentTransformer.transformTextInsetContent(paragraph);
		}
		if (!getMifConfiguration().isExtractCrossReferenceContent()) {
			paragraphContentTransformer.transformCrossReferenceContent(paragraph);
		}
	}

	/**
	 * Runs on every visit of the paragraph. Orientation is created from the document orientation
	 * and paragraph catalog, then the paragraph font and the fonts of its lines are updated
	 * through the shared inheritance handler.
	 */
	void updateParagraph(Paragraph paragraph) {
		Document document = getDocument();
		paragraph.createOrientation(document.getDocumentOrientation(), document.getParagraphCatalog());
		ParagraphInheritanceHandler inheritanceHandler = getInheritanceHandler();
		inheritanceHandler.updateParagraphFont(paragraph);
		inheritanceHandler.updateParagraphLinesFont(paragraph);
	}
}
