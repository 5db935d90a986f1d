/*
 * Collects the tables of a Tbls element into a map keyed by table ID. Tbl creates the current
 * Table and TblID registers it, so children parsed later still reach the registered object.
 * TblFormat and Para are delegated to nested handlers by switching the reader to them. When their
 * closing element reaches this handler, it takes their result and attaches it to the current
 * table. Flags for title content, header, body, footer and cell decide where rows, cells and
 * paragraphs go, and the end of Tbls calls returnToCallerHandler.
 */
package org.brarimex.filters3.framemaker2.handlers;

import java.util.LinkedHashMap;
import java.util.Map;

import org.brarimex.filters3.framemaker2.MifParseException;
import org.brarimex.filters3.framemaker2.StructuredFileReader;
import org.brarimex.filters3.framemaker2.elements.Paragraph;
import org.brarimex.filters3.framemaker2.elements.Table;
import org.brarimex.filters3.framemaker2.elements.TableFormat;
import org.xml.sax.Attributes;

public class TablesHandler extends AbstractDefaultHandler {

	/**
	 * Keeps tables in the order their TblID appeared; a repeated ID replaces the earlier table but
	 * keeps its place in the order.
	 */
	private Map<String, Table> _tables = new LinkedHashMap<String, Table>();
	private Table _currentTable;
	/**
	 * Created once and reused for every table; it makes a fresh TableFormat at each TblFormat
	 * start.
	 */
	private TableFormatHandler _tableFormatHandler;
	private boolean _inTitleContent;
	private boolean _inHeader;
	private boolean _inCell;
	private ParagraphHandler _paragraphHandler;
	private boolean _inBody;
	private boolean _inFooter;

	TablesHandler(StructuredFileReader reader, DocumentHandler documentHandler,
	        AbstractDefaultHandler callerHandler) {
		super(reader, documentHandler, callerHandler);

		_tableFormatHandler = new TableFormatHandler(reader, documentHandler, this);
		_paragraphHandler = new ParagraphHandler(reader, documentHandler, this);
	}

	@Override
	public void endElement(String localName, long elementEndStreamPosition) throws MifParseException {
		switch (localName) {
		case "Tbls" :
			returnToCallerHandler(localName, elementEndStreamPosition);
			break;

		case "TblFormat" :
			// Attaches the format the nested handler has just finished to the table being built.
			setTableFormat(getTableFormatHandler().getTableFormat());
			break;

		case "TblTitleContent" :
			resetInTitleContent();
			break;

		case "Para" :
			Paragraph paragraph = getParagraphHandler().getParagraph();

			// Title content is checked before cells, and a paragraph that is in neither is not
			// stored anywhere.
			if (isInTitleContent()) {
				addTitleParagraph(paragraph);
			} else if (isInCell()) {
				addCellParagraph(paragraph);
			}
			break;

		case "TblH" :
			resetInHeader();
			break;

		case "TblBody" :
			resetInBody();
			break;

		case "TblF" :
			resetInFooter();
			break;

		case "Cell" :
			resetInCell();
			break;

		default :
			break;
		}
	}

	@Override
	public void startElement(String localName, Attributes attributes, long elementStartStreamPosition)
	        throws MifParseException {
		switch (localName) {
		case "Tbl" :
			createTable();
			break;
		case "TblID" :
			// The map holds the same object as _currentTable, so content added to the table after
			// this line still shows through the map.
			addTable(attributes.getValue(0));
			break;
		case "TblTag" :
			setTableTag(attributes.getValue(0));
			break;
		case "TblFormat" :
			TableFormatHandler tableFormatHandler = getTableFormatHandler();
			getReader().setContentHandler(tableFormatHandler);
			// Forwarding the start event lets the nested handler see the TblFormat opening, which
			// is where it creates the format.
			tableFormatHandler.startElement(localName, attributes, elementStartStreamPosition);
			break;
		case "TblTitleContent" :
			setInTitleContent();
			break;
		case "Para" :
			ParagraphHandler paragraphHandler = getParagraphHandler();
			getReader().setContentHandler(paragraphHandler);
			paragraphHandler.startElement(localName, attributes, elementStartStreamPosition);
			break;
		case "TblH" :
			setInHeader();
			break;
		case "TblBody" :
			setInBody();
			break;
		case "TblF" :
			setInFooter();
			break;
		case "Row" :
			// A Row outside TblH, TblBody and TblF starts no row.
			startRow();
			break;
		case "Cell" :
			startCell();
			// The cell is started in its section before the flag is set; the flag then routes
			// later Para ends to cell content.
			setInCell();
			break;
		default :
			break;
		}
	}

	private void addCellParagraph(Paragraph paragraph) {
		// A paragraph in a cell that lies outside all three sections is dropped.
		if (isInBody()) {
			_currentTable.addBodyCellParagraph(paragraph);
		} else if (isInHeader()) {
			_currentTable.addHeaderCellParagraph(paragraph);
		} else if (isInFooter()) {
			_currentTable.addFooterCellParagraph(paragraph);
		}
	}

	private void addTable(String value) {
		_tables.put(value, _currentTable);
	}

	private void addTitleParagraph(Paragraph paragraph) {
		_currentTable.addTitleParagraph(paragraph);
	}

	private void createTable() {
		_currentTable = new Table();
	}

	private ParagraphHandler getParagraphHandler() {
		return _paragraphHandler;
	}

	private TableFormatHandler getTableFormatHandler() {
		return _tableFormatHandler;
	}

	private boolean isInBody() {
		return _inBody;
	}

	private boolean isInCell() {
		return _inCell;
	}

	private boolean isInFooter() {
		return _inFooter;
	}

	private boolean isInHeader() {
		return _inHeader;
	}

	private boolean isInTitleContent() {
		return _inTitleContent;
	}

	private void resetInBody() {
		_inBody = false;
	}

	private void resetInCell() {
		_inCell = false;
	}

	private void resetInFooter() {
		_inFooter = false;
	}

	private void resetInHeader() {
		_inHeader = false;
	}

	private void resetInTitleContent() {
		_inTitleContent = false;
	}

	private void setInBody() {
		_inBody = true;
	}

	private void setInCell() {
		_inCell = true;
	}

	private void setInFooter() {
		_inFooter = true;
	}

	private void setInHeader() {
		_inHeader = true;
	}

	private void setInTitleContent() {
		_inTitleContent = true;
	}

	private void setTableFormat(TableFormat tableFormat) {
		_currentTable.setTableFormat(tableFormat);
	}

	private void setTableTag(String value) {
		_currentTable.setTag(value);
	}

	private void startCell() {
		if (isInHeader()) {
			_currentTable.startHeaderCell();
		} else if (isInBody()) {
			_currentTable.startBodyCell();
		} else if (isInFooter()) {
			_currentTable.startFooterCell();
		}
	}

	private void startRow() {
		if (isInHeader()) {
			_currentTable.startHeaderRow();
		} else if (isInBody()) {
			_currentTable.startBodyRow();
		} else if (isInFooter()) {
			_currentTable.startFooterRow();
		}
	}

	/**
	 * Returns the map this handler keeps filling, not a snapshot.
	 */
	Map<String, Table> getTables() {
		return _tables;
	}
}
