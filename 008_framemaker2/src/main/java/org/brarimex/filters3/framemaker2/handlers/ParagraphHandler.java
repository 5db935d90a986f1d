/*
 * Builds one Paragraph from the events of a Para element in a MIF stream and records stream
 * offsets for the paragraph and for some of its format settings. On Para start it creates a fresh
 * Paragraph, resets the text-inset state and takes the inherited font from the document's current
 * font state. ParaLine and PgfFont are handed off by switching the reader's content handler to a
 * child handler and forwarding the start event; endElement here then collects that child's result.
 * The paragraph's start is the first ParaLine's start and its end is the last ParaLine's end. On
 * Para end the paragraph is marked in the text-inset state and control returns to the caller
 * handler.
 */
package org.brarimex.filters3.framemaker2.handlers;

import org.brarimex.filters3.framemaker2.MifParseException;
import org.brarimex.filters3.framemaker2.MifUtils;
import org.brarimex.filters3.framemaker2.StructuredFileReader;
import org.brarimex.filters3.framemaker2.elements.AutonumberFormatting;
import org.brarimex.filters3.framemaker2.elements.Font;
import org.brarimex.filters3.framemaker2.elements.MifObjectType;
import org.brarimex.filters3.framemaker2.elements.Paragraph;
import org.brarimex.filters3.framemaker2.elements.ParagraphAlignment;
import org.brarimex.filters3.framemaker2.elements.ParagraphDirection;
import org.brarimex.filters3.framemaker2.elements.ParagraphFormat;
import org.brarimex.filters3.framemaker2.elements.Position;
import org.xml.sax.Attributes;

public class ParagraphHandler extends AbstractDefaultHandler {

	/**
	 * The same Position object is set on the current Paragraph, so setting its end in
	 * setParagraphEnd updates the paragraph's own position.
	 */
	private Position _currentParagraphPosition;
	private FontHandler _fontHandler;
	private ParagraphLineHandler _paragraphLineHandler;
	private Paragraph _paragraph;
	/**
	 * True until the first ParaLine of a paragraph is seen. It is set back to true at Para end so
	 * that the next paragraph's first line sets that paragraph's start.
	 */
	private boolean _firstParaLine = true;
	/**
	 * End offset of the most recent ParaLine, which becomes the paragraph's end at Para end; lines
	 * ending at 120 and 340 give a paragraph end of 340.
	 */
	private long _paraLineEnd;

	ParagraphHandler(final StructuredFileReader reader, final DocumentHandler documentHandler,
			final AbstractDefaultHandler callerHandler) {
		super(reader, documentHandler, callerHandler);

		// The child handlers are created once and reused for every paragraph. They get this
		// handler as their caller so they can return control here.
		_fontHandler = new FontHandler(reader, documentHandler, this);
		_paragraphLineHandler = new ParagraphLineHandler(reader, documentHandler, this);
	}

	@Override
	public void endElement(final String localName, final long elementEndStreamPosition) throws MifParseException {
		switch (localName) {
		case "Para":
			// Registers the finished paragraph with the text-inset state that was reset when this
			// Para started.
			getDocumentHandler().getEffectiveDataHolder().getTextInsetStateHandler().markParagraph(getParagraph());
			setParagraphEnd();

			returnToCallerHandler(localName, elementEndStreamPosition);

			break;
		case "ParaLine":
			setParaLineEnd(elementEndStreamPosition);

			final Paragraph paragraph = getParagraph();
			// This runs on every line, so the paragraph keeps the text rect ID in effect at its
			// last line; ParagraphLineHandler updates that ID whenever it meets TextRectID.
			paragraph.setTextRectId(getDocumentHandler().getEffectiveDataHolder().getCurrentTextRectId());
			paragraph.addParagraphLine(getParagraphLineHandler().getParagraphLine());

			break;
		case "PgfFont":
			final Paragraph par = getParagraph();

			final Font paragraphFont = getFontHandler().getFont();
			par.setLocalFont(paragraphFont);

			// Pushes the paragraph's local font into the document's current font state.
			getDocumentHandler().getInheritanceHandler().updateCurrentFontStateWithLocalParagraphFont(par);

			break;
		case "PgfNumFormat":
			// Closing tags fill in the ends of positions whose starts were set in startElement, so
			// each relies on Pgf and the matching start having created these objects first.
			getParagraph().getParagraphFormat().getAutonumberFormatting().getDefinitionPosition()
					.setEnd(elementEndStreamPosition);
			break;
		case "PgfAlignment":
			getParagraph().getParagraphFormat().getParagraphAlignment().getPosition().setEnd(elementEndStreamPosition);
			break;
		case "PgfDir":
			getParagraph().getParagraphFormat().getParagraphDirection().getPosition().setEnd(elementEndStreamPosition);
			break;
		case "Pgf":
			getParagraph().getParagraphFormat().getPosition().setEnd(elementEndStreamPosition);
			break;
		default:
			break;
		}

	}

	@Override
	public void startElement(final String localName, final Attributes atts, final long elementStartStreamPosition)
			throws MifParseException {
		switch (localName) {
		case "Para":
			resetParagraph();

			final DocumentHandler documentHandler = getDocumentHandler();

			documentHandler.getEffectiveDataHolder().getTextInsetStateHandler().resetCurrentState();

			// The font is captured before any PgfFont in this paragraph updates the shared font
			// state.
			getParagraph()
					.setInheritedFont(documentHandler.getInheritanceHandler().getCurrentFontState().createCopy());

			break;
		case "ParaLine":
			// Only the first line sets the start; later lines only move the end forward.
			if (isFirstParaLine()) {
				setParagraphStart(elementStartStreamPosition);
				setFirstParaLine(false);
			}

			final ParagraphLineHandler paragraphLineHandler = getParagraphLineHandler();
			getReader().setContentHandler(paragraphLineHandler);
			// The same start event is forwarded so that the child handler also sees its own
			// opening element.
			paragraphLineHandler.startElement(localName, atts, elementStartStreamPosition);

			break;
		case "PgfTag":
			// The first attribute is stored as it is, without the quote removal that PgfNumFormat
			// applies.
			getParagraph().setParagraphTag(atts.getValue(0));
			break;
		case "PgfFont":
			final FontHandler fontHandler = getFontHandler();

			getReader().setContentHandler(fontHandler);
			fontHandler.startElement(localName, atts, elementStartStreamPosition);

			break;
		case "PgfNumFormat":
			final ParagraphFormat paragraphFormat = getParagraph().getParagraphFormat();

			final AutonumberFormatting autoformatting = new AutonumberFormatting(
					MifUtils.removeTextQuotes(atts.getValue(0)));

			final Position definitionPosition = new Position();
			definitionPosition.setStart(elementStartStreamPosition);
			autoformatting.setDefinitionPosition(definitionPosition);

			paragraphFormat.setAutonumberFormatting(autoformatting);

			// Records the order in which format settings appear; the alignment and direction cases
			// below do the same.
			paragraphFormat.addToOrderList(MifObjectType.AUTONUMBER_FORMATTING);

			break;
		case "PgfAlignment":
			final ParagraphFormat paragraphFormat_ = getParagraph().getParagraphFormat();

			final ParagraphAlignment alignment = new ParagraphAlignment();
			alignment.setAligntment(atts.getValue(0));
			final Position pos = new Position();
			pos.setStart(elementStartStreamPosition);
			alignment.setPosition(pos);
			paragraphFormat_.setParagraphAlignment(alignment);

			paragraphFormat_.addToOrderList(MifObjectType.PARA_ALIGNEMENT);

			break;
		case "PgfDir":
			final ParagraphFormat paragraphFormat__ = getParagraph().getParagraphFormat();

			final ParagraphDirection paraDirection = new ParagraphDirection();
			paraDirection.setDirection(atts.getValue(0));
			final Position position = new Position();
			position.setStart(elementStartStreamPosition);
			paraDirection.setPosition(position);
			paragraphFormat__.setParagraphDirection(paraDirection);

			paragraphFormat__.addToOrderList(MifObjectType.PARA_DIRECITON);

			break;

		case "Pgf":
			// PgfNumFormat, PgfAlignment and PgfDir that follow write into this new format object.
			getParagraph().setParagraphFormat(new ParagraphFormat());
			break;
		default:
			break;
		}

	}

	private Position getCurrentParagraphPosition() {
		return _currentParagraphPosition;
	}

	private FontHandler getFontHandler() {
		return _fontHandler;
	}

	Paragraph getParagraph() {
		return _paragraph;
	}

	private ParagraphLineHandler getParagraphLineHandler() {
		return _paragraphLineHandler;
	}

	private long getParaLineEnd() {
		return _paraLineEnd;
	}

	private boolean isFirstParaLine() {
		return _firstParaLine;
	}

	private void resetParagraph() {
		_paragraph = new Paragraph();
	}

	private void setCurrentParagraphPosition(final Position currentParagraphPosition) {
		_currentParagraphPosition = currentParagraphPosition;
	}

	private void setFirstParaLine(final boolean firstParaLine) {
		_firstParaLine = firstParaLine;
	}

	private void setParagraphEnd() {
		getCurrentParagraphPosition().setEnd(getParaLineEnd());

		setFirstParaLine(true);
	}

	private void setParagraphStart(final long elementStartStreamPosition) {
		final Position paraPosition = new Position();
		paraPosition.setStart(elementStartStreamPosition);
		getParagraph().setPosition(paraPosition);
		setCurrentParagraphPosition(paraPosition);
	}

	private void setParaLineEnd(final long lastParaLineEnd) {
		_paraLineEnd = lastParaLineEnd;
	}

}
