/*
 * Builds a TableFormat from one TblFormat element by reacting to the start and end events of its
 * children. The start of TblFormat creates the format and records its start offset, and its end
 * records the end offset and calls returnToCallerHandler. Three flags decide whether a paragraph
 * tag or font belongs to the column header, body or footer, and with none set it goes to the
 * title. TblColumnH, TblColumnBody and TblColumnF set these flags and clear them at their ends.
 * Paragraph fonts are parsed by a nested FontHandler that the reader is switched to, and the
 * finished font is collected when PgfFont or Font closes.
 */
package org.brarimex.filters3.framemaker2.handlers;

import org.brarimex.filters3.framemaker2.MifParseException;
import org.brarimex.filters3.framemaker2.StructuredFileReader;
import org.brarimex.filters3.framemaker2.elements.Font;
import org.brarimex.filters3.framemaker2.elements.MifObjectType;
import org.brarimex.filters3.framemaker2.elements.Position;
import org.brarimex.filters3.framemaker2.elements.TableAlignment;
import org.brarimex.filters3.framemaker2.elements.TableDirection;
import org.brarimex.filters3.framemaker2.elements.TableFormat;
import org.xml.sax.Attributes;

public class TableFormatHandler extends AbstractDefaultHandler {
	private TableFormat _tableFormat;
	private boolean _inColumnFooter;
	private boolean _inColumnBody;
	private boolean _inColumnHeader;
	/**
	 * Created once in the constructor with this handler as its caller, and reused for every
	 * paragraph font in every table format.
	 */
	private FontHandler _fontHandler;

	TableFormatHandler(StructuredFileReader reader, DocumentHandler documentHandler,
	        AbstractDefaultHandler callerHandler) {
		super(reader, documentHandler, callerHandler);

		_fontHandler = new FontHandler(reader, documentHandler, this);
	}

	@Override
	public void endElement(String localName, long elementEndStreamPosition) throws MifParseException {
		switch (localName) {
		case "TblFormat":
			// The start offset was set when TblFormat opened, so the two offsets together span the
			// whole element in the stream.
			getTableFormat().getPosition().setEnd(elementEndStreamPosition);

			returnToCallerHandler(localName, elementEndStreamPosition);
			break;
		case "TblColumnH":
			resetInColumnHeader();
			break;
		case "TblColumnBody":
			resetInColumnBody();
			break;
		case "TblColumnF":
			resetInColumnFooter();
			break;
		case "PgfFont":
		case "Font": {
			// By the time the closing PgfFont or Font reaches this handler, the FontHandler has
			// finished building this font.
			Font font = getFontHandler().getFont();

			// The document's inheritance state is updated first, and then the font is stored in
			// the section picked by the flags below.
			getDocumentHandler().getInheritanceHandler().updateCurrentFontStateWithTableFormatFont(font);

			// Header is checked before body and footer; a font outside any TblColumnH,
			// TblColumnBody or TblColumnF, for example, becomes the title paragraph font.
			if (isInColumnHeader()) {
				setColumnHeaderParagraphFont(font);
			} else if (isInColumnBody()) {
				setColumnBodyParagraphFont(font);
			} else if (isInColumnFooter()) {
				setColumnFooterParagraphFont(font);
			} else {
				setTitleParagraphFont(font);
			}
			break;
		}
		case "TblDir":
			// Completes the position whose start was recorded in the TblDir branch of
			// startElement.
			getTableFormat().getTableDirection().getPosition().setEnd(elementEndStreamPosition);
			break;
		case "TblAlignment":
			getTableFormat().getTableAlignment().getPosition().setEnd(elementEndStreamPosition);
			break;
		default:
			break;
		}
	}

	@Override
	public void startElement(String localName, Attributes attributes, long elementStartStreamPosition)
	        throws MifParseException {
		switch (localName) {
		case "TblFormat": {
			// Every later case writes into the object made here, so TblFormat must open before any
			// other child is handled.
			createTableFormat();

			Position position = new Position();
			position.setStart(elementStartStreamPosition);

			getTableFormat().setPosition(position);
			break;
		}

		case "TblTag":
			// As with every value read in this handler, the tag is the element's first attribute
			// value.
			setTableTag(attributes.getValue(0));
			break;
		case "TblTitlePgf1":
			addTitleFont();
			break;
		case "PgfTag": {
			String paragraphFontTag = attributes.getValue(0);
			// The inheritance handler learns of the tag before it is stored, the same order that
			// endElement uses for fonts.
			getDocumentHandler().getInheritanceHandler().updateCurrentFontStateWithTableFormatParagraphFont(
			        paragraphFontTag);

			// For example, a PgfTag seen between the start and end of TblColumnBody is stored as
			// the column body tag.
			if (isInColumnHeader()) {
				setColumnHeaderParagraphFontTag(paragraphFontTag);
			} else if (isInColumnBody()) {
				setColumnBodyParagraphFontTag(paragraphFontTag);
			} else if (isInColumnFooter()) {
				setColumnFooterParagraphFontTag(paragraphFontTag);
			} else {
				setTitleParagrafFontTag(paragraphFontTag);
			}
			break;
		}
		case "PgfFont": {
			FontHandler fontHandler = getFontHandler();
			// The start event is forwarded after the switch so that the FontHandler also sees the
			// opening PgfFont element.
			getReader().setContentHandler(fontHandler);
			fontHandler.startElement(localName, attributes, elementStartStreamPosition);
			break;
		}
		case "TblColumn":
			createColumnFormat();
			break;
		case "TblColumnNum":
			addColumnFormat(attributes.getValue(0));
			break;
		case "TblColumnH":
			setInColumnHeader();
			break;
		case "TblColumnBody":
			setInColumnBody();
			break;
		case "TblColumnF":
			setInColumnFooter();
			break;
		case "TblDir": {
			TableDirection tableDirection = new TableDirection();
			Position position = new Position();
			position.setStart(elementStartStreamPosition);
			tableDirection.setPosition(position);
			tableDirection.setDirection(attributes.getValue(0));
			getTableFormat().setTableDirection(tableDirection);

			// Records that a direction was seen, in its order relative to the alignment entry
			// added below.
			getTableFormat().getOrderList().add(MifObjectType.TABLE_DIRECTION);
			break;
		}
		case "TblAlignment": {
			TableAlignment tableAlignmnet = new TableAlignment();
			Position position = new Position();
			position.setStart(elementStartStreamPosition);
			tableAlignmnet.setPosition(position);
			tableAlignmnet.setAlignment(attributes.getValue(0));
			getTableFormat().setTableAlignment(tableAlignmnet);

			getTableFormat().getOrderList().add(MifObjectType.TABLE_ALIGNMENT);
			break;
		}
		default:
			break;
		}
	}

	private void addColumnFormat(String value) {
		_tableFormat.addColumnFormat(value);
	}

	private void addTitleFont() {
		_tableFormat.addTitleFont();
	}

	private void createColumnFormat() {
		_tableFormat.createColumnFormat();
	}

	private void createTableFormat() {
		_tableFormat = new TableFormat();
	}

	private FontHandler getFontHandler() {
		return _fontHandler;
	}

	private boolean isInColumnBody() {
		return _inColumnBody;
	}

	private boolean isInColumnFooter() {
		return _inColumnFooter;
	}

	private boolean isInColumnHeader() {
		return _inColumnHeader;
	}

	private void resetInColumnBody() {
		_inColumnBody = false;
	}

	private void resetInColumnFooter() {
		_inColumnFooter = false;
	}

	private void resetInColumnHeader() {
		_inColumnHeader = false;
	}

	private void setColumnBodyParagraphFont(Font font) {
		_tableFormat.setColumnBodyParagraphFont(font);
	}

	private void setColumnBodyParagraphFontTag(String paragraphFontTag) {
		_tableFormat.setColumnBodyParagraphFontTag(paragraphFontTag);
	}

	private void setColumnFooterParagraphFont(Font font) {
		_tableFormat.setColumnFooterParagraphFont(font);
	}

	private void setColumnFooterParagraphFontTag(String paragraphFontTag) {
		_tableFormat.setColumnFooterParagraphFontTag(paragraphFontTag);
	}

	private void setColumnHeaderParagraphFont(Font font) {
		_tableFormat.setColumnHeaderParagraphFont(font);
	}

	private void setColumnHeaderParagraphFontTag(String paragraphFontTag) {
		_tableFormat.setColumnHeaderParagraphFontTag(paragraphFontTag);
	}

	private void setInColumnBody() {
		_inColumnBody = true;
	}

	private void setInColumnFooter() {
		_inColumnFooter = true;
	}

	private void setInColumnHeader() {
		_inColumnHeader = true;
	}

	private void setTableTag(String value) {
		_tableFormat.setTableTag(value);
	}

	private void setTitleParagrafFontTag(String value) {
		_tableFormat.setTitleParagraphFontTag(value);
	}

	private void setTitleParagraphFont(Font font) {
		_tableFormat.setTitleParagraphFont(font);
	}

	/**
	 * Read when TblFormat closes in TablesHandler; a new object is made at each TblFormat start,
	 * so a format already handed over is not changed by the next one.
	 */
	TableFormat getTableFormat() {
		return _tableFormat;
	}
}
