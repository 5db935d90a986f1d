/*
 * Builds a TextLine from one TextLine element, whose content in stream order is decoded String
 * text, Char entries and Fonts. When a TextLine starts, the handler creates a new line and gives
 * it createCopy results of the document's current font and text line font states. The line's
 * position runs from the start of its first String, Char or Font to the end of the last one. A
 * first-content flag and the last recorded end offset track this span. Fonts are parsed by a
 * nested FontHandler, and at their end the font is added to the line and passed to the inheritance
 * handler.
 */
package org.brarimex.filters3.framemaker2.handlers;

import java.nio.charset.StandardCharsets;

import org.brarimex.filters3.framemaker2.Bytes;
import org.brarimex.filters3.framemaker2.MifParseException;
import org.brarimex.filters3.framemaker2.StructuredFileReader;
import org.brarimex.filters3.framemaker2.elements.Char;
import org.brarimex.filters3.framemaker2.elements.Font;
import org.brarimex.filters3.framemaker2.elements.Position;
import org.brarimex.filters3.framemaker2.elements.Text;
import org.brarimex.filters3.framemaker2.elements.TextLine;
import org.brarimex.filters3.framemaker2.elements.TextLineDirection;
import org.brarimex.filters3.framemaker2.handlers.inheritance.DocumentInheritanceHandler;
import org.xml.sax.Attributes;

public class TextLineHandler extends AbstractDefaultHandler {
	@Override
	public void bytes(Bytes bytes) {
		if (isInString()) {
			getCurrentTextLine().addToLineContent(
			        new Text(new String(bytes.getBytesArray(), 0, bytes.length(), StandardCharsets.UTF_8)));
		}
	}

	private TextLine _currentTextLine;
	private boolean _inString;
	private FontHandler _fontHandler;
	/**
	 * True until the first String, Char or Font of the current line is seen, and set back to true
	 * when the line ends.
	 */
	private boolean _firstExtractableContent = true;
	private Position _currentTextLinePosition;
	/**
	 * End offset of the most recent String, Char or Font, used as the line's end when TextLine
	 * closes.
	 */
	private long _lastExtractableContentEnd;

	TextLineHandler(StructuredFileReader reader, DocumentHandler documentHandler,
	        AbstractDefaultHandler callerHandler) {
		super(reader, documentHandler, callerHandler);

		_fontHandler = new FontHandler(reader, documentHandler, this);
	}

	@Override
	public void endElement(String localName, long elementEndStreamPosition) throws MifParseException {
		switch (localName) {
		case "TextLine":
			setTextLineEnd();
			// setTextLineEnd runs before control returns because it also resets the first-content
			// flag for the next line.
			returnToCallerHandler(localName, elementEndStreamPosition);
			break;
		case "String":
			// Each String, Char or Font end overwrites the stored end, so the last one becomes the
			// line's end.
			setEnd(elementEndStreamPosition);
			resetInString();
			break;
		case "Font":
			setEnd(elementEndStreamPosition);
			Font font = getFontHandler().getFont();
			getCurrentTextLine().addToLineContent(font);
			// The font joins the line content in order, and then the shared text line font state
			// is updated; the next TextLine start takes its copy from that state.
			getDocumentHandler().getInheritanceHandler().updateCurrentTextLineFontStateWithTextLineFont(font);
			break;
		case "Char":
			setEnd(elementEndStreamPosition);
			break;
		case "TLDirection":
			getCurrentTextLine().getTextLineDirection().getPosition().setEnd(elementEndStreamPosition);
			break;
		default:
			break;
		}
	}

	@Override
	public void startElement(String localName, Attributes attributes, long elementStartStreamPosition)
	        throws MifParseException {
		switch (localName) {
		case "TextLine": {
			resetCurrentTextLine();
			TextLine currentTextLine = getCurrentTextLine();

			DocumentInheritanceHandler inheritanceHandler = getDocumentHandler().getInheritanceHandler();
			// The line's inherited fonts come from the states as they stand when the line opens.
			currentTextLine.setInheritedFont(inheritanceHandler.getCurrentFontState().createCopy());
			currentTextLine.setInheritedTextLineFont(inheritanceHandler.getCurrentTextLineFontState().createCopy());
			break;
		}
		case "Unique":
			getCurrentTextLine().setUniqueId(attributes.getValue(0));
			break;
		case "String":
			setInString();
			// Only the first such call in a line creates its position; for example, a String from
			// 100 to 120 followed by a Char from 130 to 140 gives the line the span 100 to 140.
			setExtractableContentStart(elementStartStreamPosition);
			break;
		case "Char":
			getCurrentTextLine().addToLineContent(new Char(attributes.getValue(0)));
			setExtractableContentStart(elementStartStreamPosition);
			break;
		case "Font":
			// The start is recorded before the switch, so a Font that opens the line sets the
			// line's start.
			setExtractableContentStart(elementStartStreamPosition);

			FontHandler fontHandler = getFontHandler();
			getReader().setContentHandler(fontHandler);
			fontHandler.startElement(localName, attributes, elementStartStreamPosition);
			break;
		case "TLDirection":
			// TLDirection gets a position of its own and does not move the line's start or end.
			TextLineDirection textLineDirection = getCurrentTextLine().getTextLineDirection();
			Position position = new Position();
			position.setStart(elementStartStreamPosition);
			textLineDirection.setPosition(position);
			textLineDirection.setDirection(attributes.getValue(0));
			break;
		default:
			break;
		}
	}

	private Position getCurrentTextLinePosition() {
		return _currentTextLinePosition;
	}

	private FontHandler getFontHandler() {
		return _fontHandler;
	}

	private long getLastExtractableContentEnd() {
		return _lastExtractableContentEnd;
	}

	private boolean isFirstExtractableContent() {
		return _firstExtractableContent;
	}

	private boolean isInString() {
		return _inString;
	}

	private void resetCurrentTextLine() {
		_currentTextLine = new TextLine();
	}

	private void resetInString() {
		_inString = false;
	}

	private void setCurrentTextLinePosition(Position currentTextLinePosition) {
		_currentTextLinePosition = currentTextLinePosition;
	}

	private void setEnd(long lastExtractableContentEnd) {
		_lastExtractableContentEnd = lastExtractableContentEnd;
	}

	private void setExtractableContentStart(long elementStartStreamPosition) {
		if (isFirstExtractableContent()) {
			setTextLineStart(elementStartStreamPosition);
			setFirstExtractableContent(false);
		}
	}

	private void setFirstExtractableContent(boolean firstExtractableContent) {
		_firstExtractableContent = firstExtractableContent;
	}

	private void setInString() {
		_inString = true;
	}

	private void setTextLineEnd() {
		// With no String, Char or Font in the line, no position was created for it, so no end is
		// set.
		if (!isFirstExtractableContent()) {
			getCurrentTextLinePosition().setEnd(getLastExtractableContentEnd());
		}
		setFirstExtractableContent(true);
	}

	/**
	 * The same Position object is stored on the line and kept in this handler, so setTextLineEnd
	 * later sets the line's end through it.
	 */
	private void setTextLineStart(long elementStartStreamPosition) {
		Position position = new Position();
		position.setStart(elementStartStreamPosition);
		getCurrentTextLine().setPosition(position);
		setCurrentTextLinePosition(position);
	}

	/**
	 * Replaced at each TextLine start, so the caller must read it before the next line is parsed.
	 */
	TextLine getCurrentTextLine() {
		return _currentTextLine;
	}
}
