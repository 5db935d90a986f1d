/*
 * Holds one table format's settings gathered during parsing and, on save, rewrites its orientation
 * elements into the output. Column formats are built in steps: createColumnFormat starts a fresh
 * current format, the setColumn methods fill it, and addColumnFormat files it under a name. The
 * title font setters likewise need addTitleFont to have run first. save walks the recorded element
 * order, refreshes any existing direction and alignment elements from the orientation, then copies
 * the rest of the block and appends whichever of the two was absent.
 */
package org.brarimex.filters3.framemaker2.elements;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableFormat {

	/**
	 * Column formats keyed by name; adding an existing name replaces the earlier entry.
	 */
	private Map<String, ColumnFormat> _columnCatalog = new HashMap<String, ColumnFormat>();

	private TitleFont _titleFont;

	private String _tag;

	/**
	 * Format being filled by the setColumn methods; it stays set after addColumnFormat, so filing
	 * twice without createColumnFormat stores the same object under both names.
	 */
	private ColumnFormat _currentColumnFormat;

	private TableDirection _tableDirection;

	private TableAlignment _tableAlignment;

	private Orientation _orientation;

	/**
	 * Element types in the order they were recorded; save acts on them in this order.
	 */
	private List<MifObjectType> _orderList = new ArrayList<MifObjectType>();

	private Position _position;

	/**
	 * Writes a TblAlignment element holding the orientation's alignment at the current output
	 * position, without reading the input.
	 */
	public void addAlignment(RandomAccessFile inputFile, BufferedOutputStream outputFile) throws IOException {
		StringBuilder sb = new StringBuilder();
		String alignmentValue = getOrientation().getAlignment();

		sb.append("<").append("TblAlignment").append(" ");
		sb.append(alignmentValue);
		sb.append(">");

		outputFile.write(sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	public void addColumnFormat(String columnFormatName) {
		_columnCatalog.put(columnFormatName, _currentColumnFormat);
	}

	/**
	 * Replaces any earlier title font with an empty one, so the title setters must follow this
	 * call.
	 */
	public void addTitleFont() {
		_titleFont = new TitleFont();
	}

	public void createColumnFormat() {
		_currentColumnFormat = new ColumnFormat();
	}

	public Map<String, ColumnFormat> getColumnCatalog() {
		return _columnCatalog;
	}

	public List<MifObjectType> getOrderList() {
		return _orderList;
	}

	public Position getPosition() {
		return _position;
	}

	public TableAlignment getTableAlignment() {
		return _tableAlignment;
	}

	public TableDirection getTableDirection() {
		return _tableDirection;
	}

	public String getTag() {
		return _tag;
	}

	public TitleFont getTitleFont() {
		return _titleFont;
	}

	public boolean isColumnCatalogEmpty() {
		return _columnCatalog.isEmpty();
	}

	public void save(RandomAccessFile inputFile, BufferedOutputStream outputFile) throws IOException {
		// With no orientation nothing is written and the input pointer does not move.
		if (getOrientation() != null) {
			TableDirection tableDirection = getTableDirection();

			TableAlignment tableAlignment = getTableAlignment();

			// Only direction and alignment entries are acted on; each first takes its value from
			// the orientation, so the saved element reflects the orientation rather than the
			// parsed value.
			for (MifObjectType type : getOrderList()) {
				switch (type) {
				case TABLE_DIRECTION:
					tableDirection.setDirection(getOrientation().getDirection());
					tableDirection.save(inputFile, outputFile);
					break;
				case TABLE_ALIGNMENT:
					tableAlignment.setAlignment(getOrientation().getAlignment());
					tableAlignment.save(inputFile, outputFile);
					break;
				default:
					break;
				}
			}

			// Runs after the existing elements are saved, so any missing element is appended at
			// the end of the block.
			completeOrientationSave(inputFile, outputFile);
		}
	}

	/**
	 * Each setColumn method writes into the current format and throws NullPointerException if
	 * createColumnFormat has not been called.
	 */
	public void setColumnBodyParagraphFont(Font font) {
		_currentColumnFormat.setBodyParagraphFont(font);
	}

	public void setColumnBodyParagraphFontTag(String tag) {
		_currentColumnFormat.setBodyParagraphFontTag(tag);
	}

	public void setColumnFooterParagraphFont(Font font) {
		_currentColumnFormat.setFooterParagraphFont(font);
	}

	public void setColumnFooterParagraphFontTag(String tag) {
		_currentColumnFormat.setFooterParagraphFontTag(tag);
	}

	public void setColumnHeaderParagraphFont(Font font) {
		_currentColumnFormat.setHeaderParagraphFont(font);
	}

	public void setColumnHeaderParagraphFontTag(String tag) {
		_currentColumnFormat.setHeaderParagraphFontTag(tag);
	}

	public void setOrientation(Orientation orientation) {
		_orientation = orientation;
	}

	public void setPosition(Position position) {
		_position = position;
	}

	public void setTableAlignment(TableAlignment tableAlignmnet) {
		_tableAlignment = tableAlignmnet;
	}

	public void setTableDirection(TableDirection tableDirection) {
		_tableDirection = tableDirection;
	}

	public void setTableTag(String tag) {
		_tag = tag;
	}

	/**
	 * Throws NullPointerException unless addTitleFont ran first.
	 */
	public void setTitleParagraphFont(Font font) {
		_titleFont.setParagraphFont(font);
	}

	public void setTitleParagraphFontTag(String tag) {
		_titleFont.setParagraphFontTag(tag);
	}

	public boolean titleFontExists() {
		return _titleFont != null;
	}

	private void addDirection(RandomAccessFile inputFile, BufferedOutputStream outputFile) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("<").append("TblDir").append(" ");
		sb.append(getOrientation().getDirection());
		sb.append(">");

		outputFile.write(sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void completeOrientationSave(RandomAccessFile inputFile, BufferedOutputStream outputFile) throws IOException {
		Position position = getPosition();
		// Copies up to one byte before the block's end offset and leaves that byte unread; e.g.
		// pointer 100 and end 150 copy bytes 100 to 148, leaving the pointer at 149.
		int distance = (int) (position.getEnd() - 1 - inputFile.getFilePointer());
		byte[] buffer = new byte[distance];
		inputFile.readFully(buffer);
		outputFile.write(buffer);

		// Null means the block had no element of that kind, so one is built from the orientation;
		// alignment is always appended before direction.
		if (getTableAlignment() == null) {
			addAlignment(inputFile, outputFile);
		}

		if (getTableDirection() == null) {
			addDirection(inputFile, outputFile);
		}
	}

	private Orientation getOrientation() {
		return _orientation;
	}
}
