/*
 * Builds one ParagraphLine from a ParaLine element, keeping the content items in document order.
 * Raw text and elements with a single attribute become items directly. Font, Variable,
 * Conditional, InlineComponent, Marker, XRef, ElementBegin and TextInset are delegated: the reader
 * is switched to a child handler, the start event is forwarded, and when that element ends here
 * the child's built object is appended. Anchored frames, tables and variables referenced in a line
 * mark the matching document definitions as used, and text inset starts and ends are reported to
 * the shared text-inset state. The line is replaced at each ParaLine start and read by the caller
 * through getParagraphLine once the line ends.
 */
package org.brarimex.filters3.framemaker2.handlers;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.brarimex.filters3.framemaker2.Bytes;
import org.brarimex.filters3.framemaker2.MifParseException;
import org.brarimex.filters3.framemaker2.StructuredFileReader;
import org.brarimex.filters3.framemaker2.elements.AnchoredFootnote;
import org.brarimex.filters3.framemaker2.elements.AnchoredFrame;
import org.brarimex.filters3.framemaker2.elements.AnchoredTable;
import org.brarimex.filters3.framemaker2.elements.Char;
import org.brarimex.filters3.framemaker2.elements.ConditionalTextEnd;
import org.brarimex.filters3.framemaker2.elements.CrossReferenceEnd;
import org.brarimex.filters3.framemaker2.elements.ElementEnd;
import org.brarimex.filters3.framemaker2.elements.InlineComponentEnd;
import org.brarimex.filters3.framemaker2.elements.MifObjectType;
import org.brarimex.filters3.framemaker2.elements.ParagraphLine;
import org.brarimex.filters3.framemaker2.elements.SpecialHyphenation;
import org.brarimex.filters3.framemaker2.elements.Table;
import org.brarimex.filters3.framemaker2.elements.Text;
import org.brarimex.filters3.framemaker2.elements.TextFrame;
import org.brarimex.filters3.framemaker2.elements.TextLine;
import org.brarimex.filters3.framemaker2.elements.Variable;
import org.brarimex.filters3.framemaker2.elements.VariableFormat;
import org.brarimex.filters3.framemaker2.elements.textinset.TextInsetEnd;
import org.brarimex.filters3.framemaker2.handlers.textinset.TextInsetHandler;
import org.xml.sax.Attributes;

public class ParagraphLineHandler extends AbstractDefaultHandler {

	private FontHandler _fontHandler;
	private VariableHandler _variableHandler;
	private ConditionalTextHandler _conditionalTextHandler;
	private InlineComponentHandler _inlineComponentHandler;
	private MarkerHandler _markerHandler;
	private CrossReferenceHandler _crossReferenceHandler;
	private ElementBeginHandler _elementBeginHandler;
	private TextInsetHandler _textInsetHandler;

	/**
	 * The line under construction. It is null until the first ParaLine start and replaced at each
	 * later one.
	 */
	private ParagraphLine _paragraphLine;

	ParagraphLineHandler(final StructuredFileReader reader, final DocumentHandler documentHandler,
			final AbstractDefaultHandler callerHandler) {
		super(reader, documentHandler, callerHandler);

		_fontHandler = new FontHandler(reader, documentHandler, this);
		_variableHandler = new VariableHandler(reader, documentHandler, this);
		_conditionalTextHandler = new ConditionalTextHandler(reader, documentHandler, this);
		_inlineComponentHandler = new InlineComponentHandler(reader, documentHandler, this);
		_markerHandler = new MarkerHandler(reader, documentHandler, this);
		_crossReferenceHandler = new CrossReferenceHandler(reader, documentHandler, this);
		_elementBeginHandler = new ElementBeginHandler(reader, documentHandler, this);
		_textInsetHandler = new TextInsetHandler(reader, documentHandler, this);
	}

	@Override
	public void bytes(final Bytes bytes) {
		// Only the first bytes.length() bytes of the array are decoded as UTF-8. Each chunk
		// becomes its own Text item, so two chunks in a row stay separate items.
		getParagraphLine().addToLineContent(
				new Text(new String(bytes.getBytesArray(), 0, bytes.length(), StandardCharsets.UTF_8)));

	}

	@Override
	public void endElement(final String localName, final long elementEndStreamPosition) throws MifParseException {
		final ParagraphLine paragraphLine = getParagraphLine();

		switch (localName) {
		case "ParaLine":
			// The caller reads the finished line through getParagraphLine after control returns.
			returnToCallerHandler(localName, elementEndStreamPosition);
			break;
		case "Font":
			// Delegated items are appended when their element closes, so they keep their place
			// relative to the surrounding text and markers.
			paragraphLine.addToLineContent(getFontHandler().getFont());
			break;
		case "Variable":
			final Variable variable = getVariableHandler().getVariable();

			// The variable's definition is found by name in the document's variable formats.
			markVariableAsUsed(variable);
			paragraphLine.addToLineContent(variable);

			break;
		case "Conditional":
			paragraphLine.addToLineContent(getConditionalTextHandler().getConditionalText());

			break;
		case "InlineComponent":
			paragraphLine.addToLineContent(getInlineComponentHandler().getInlineComponent());

			break;
		case "Marker":
			paragraphLine.addToLineContent(getMarkerHandler().getMarker());
			break;
		case "XRef":
			paragraphLine.addToLineContent(getCrossReferenceHandler().getCrossReference());
			break;
		case "ElementBegin":
			paragraphLine.addToLineContent(getElementBeginHandler().getElementBegin());
			break;
		case "TextInset":
			paragraphLine.addToLineContent(getTextInsetHandler().getTextInset());
			break;
		default:
			break;
		}

	}

	@Override
	public void startElement(final String localName, final Attributes atts, final long elementStartStreamPosition)
			throws MifParseException {
		final ParagraphLine paragraphLine = getParagraphLine();
		// This reads the first attribute for every element. Under the SAX Attributes contract it
		// is null when the element has no attributes, as for ParaLine, where it is not used.
		final String attributeValue = atts.getValue(0);

		switch (localName) {
		case "ParaLine":
			// The local paragraphLine above still refers to the previous line, but this case does
			// not use it.
			resetParagraphLine();
			break;
		case "TextRectID":
			final TextFrame tf = new TextFrame(attributeValue);
			paragraphLine.addToLineContent(tf);

			// Sets the current text rect ID, which ParagraphHandler copies onto the paragraph when
			// this ParaLine ends.
			getDocumentHandler().getEffectiveDataHolder().setCurrentTextRectId(attributeValue);

			break;
		case "AFrame":
			final AnchoredFrame af = new AnchoredFrame(attributeValue);
			paragraphLine.addToLineContent(af);

			// Marks every text line stored under this frame ID as used.
			markFrameAsUsed(attributeValue);

			break;
		case "ATbl":
			final AnchoredTable at = new AnchoredTable(attributeValue);
			paragraphLine.addToLineContent(at);

			markTableAsUsed(attributeValue);

			break;
		case "FNote":
			final AnchoredFootnote an = new AnchoredFootnote(attributeValue);
			paragraphLine.addToLineContent(an);
			break;
		case "SpclHyphenation":
			final SpecialHyphenation sh = new SpecialHyphenation(attributeValue);
			paragraphLine.addToLineContent(sh);
			break;
		case "Char":
			final Char cValue = new Char(attributeValue);
			paragraphLine.addToLineContent(cValue);
			break;
		case "Variable":
			final VariableHandler variableHandler = getVariableHandler();
			getReader().setContentHandler(variableHandler);

			variableHandler.startElement(localName, atts, elementStartStreamPosition);

			break;
		case "Font":
			final FontHandler fontHandler = getFontHandler();
			getReader().setContentHandler(fontHandler);

			fontHandler.startElement(localName, atts, elementStartStreamPosition);
			break;
		case "Conditional":
			final ConditionalTextHandler conditionalTextHandler = getConditionalTextHandler();
			getReader().setContentHandler(conditionalTextHandler);

			conditionalTextHandler.startElement(localName, atts, elementStartStreamPosition);
			break;
		case "Unconditional":
			// Unconditional, InlineComponentEnd, XRefEnd and ElementEnd have no children, so their
			// end markers are added directly instead of being delegated.
			final ConditionalTextEnd conditionalTextEnd = new ConditionalTextEnd();
			paragraphLine.addToLineContent(conditionalTextEnd);
			break;
		case "InlineComponent":
			final InlineComponentHandler inlineComponentHandler = getInlineComponentHandler();
			getReader().setContentHandler(inlineComponentHandler);
			inlineComponentHandler.startElement(localName, atts, elementStartStreamPosition);
			break;
		case "InlineComponentEnd":
			final InlineComponentEnd inlineComponentEnd = new InlineComponentEnd();
			paragraphLine.addToLineContent(inlineComponentEnd);
			break;
		case "Marker":
			final MarkerHandler markerHandler = getMarkerHandler();
			getReader().setContentHandler(markerHandler);
			markerHandler.startElement(localName, atts, elementStartStreamPosition);
			break;
		case "XRef":
			final CrossReferenceHandler crossReferenceHandler = getCrossReferenceHandler();
			getReader().setContentHandler(crossReferenceHandler);
			crossReferenceHandler.startElement(localName, atts, elementStartStreamPosition);
			break;
		case "XRefEnd":
			final CrossReferenceEnd crossReferenceEnd = new CrossReferenceEnd();
			paragraphLine.addToLineContent(crossReferenceEnd);
			break;
		case "ElementBegin":
			final ElementBeginHandler elementBeginHandler = getElementBeginHandler();
			getReader().setContentHandler(elementBeginHandler);
			elementBeginHandler.startElement(localName, atts, elementStartStreamPosition);
			break;
		case "ElementEnd":
			final ElementEnd elementEnd = new ElementEnd(attributeValue);
			paragraphLine.addToLineContent(elementEnd);
			break;
		case "TextInset":
			// The text-inset state is updated before control passes to the inset handler.
			getDocumentHandler().getEffectiveDataHolder().getTextInsetStateHandler()
					.handleCurrentState(MifObjectType.TEXT_INSET);

			final TextInsetHandler textInsetHandler = getTextInsetHandler();
			getReader().setContentHandler(textInsetHandler);
			textInsetHandler.startElement(localName, atts, elementStartStreamPosition);
			break;
		case "TextInsetEnd":
			getDocumentHandler().getEffectiveDataHolder().getTextInsetStateHandler()
					.handleCurrentState(MifObjectType.TEXT_INSET_END);

			final TextInsetEnd textInsetEnd = new TextInsetEnd();
			paragraphLine.addToLineContent(textInsetEnd);
			break;
		default:
			break;
		}

	}

	private ConditionalTextHandler getConditionalTextHandler() {
		return _conditionalTextHandler;
	}

	private CrossReferenceHandler getCrossReferenceHandler() {
		return _crossReferenceHandler;
	}

	private ElementBeginHandler getElementBeginHandler() {
		return _elementBeginHandler;
	}

	private FontHandler getFontHandler() {
		return _fontHandler;
	}

	private InlineComponentHandler getInlineComponentHandler() {
		return _inlineComponentHandler;
	}

	private MarkerHandler getMarkerHandler() {
		return _markerHandler;
	}

	ParagraphLine getParagraphLine() {
		return _paragraphLine;
	}

	private TextInsetHandler getTextInsetHandler() {
		return _textInsetHandler;
	}

	private VariableHandler getVariableHandler() {
		return _variableHandler;
	}

	/**
	 * Looks up the text lines stored for the anchored frame ID. An ID with no entry leaves nothing
	 * marked.
	 */
	private void markFrameAsUsed(final String attributeValue) {
		final List<TextLine> frameSpecifics = getDocumentHandler().getAframesTextLines().get(attributeValue);
		if (frameSpecifics != null) {
			for (final TextLine textLine : frameSpecifics) {
				textLine.setUsed();
			}
		}
	}

	/**
	 * A table ID that is not in the document's table map is ignored.
	 */
	private void markTableAsUsed(final String tableId) {
		final Table table = getDocumentHandler().getTables().get(tableId);

		if (table != null) {
			table.setUsed();
		}
	}

	/**
	 * A variable with no matching format is ignored, so only defined formats are marked as used.
	 */
	private void markVariableAsUsed(final Variable variable) {
		final VariableFormat variableFormat = getDocumentHandler().getVariableFormats().get(variable.getName());

		if (variableFormat != null) {
			variableFormat.setUsed(true);
		}
	}

	/**
	 * A new object is used for each line, so a line handed to the caller is not changed by later
	 * lines.
	 */
	private void resetParagraphLine() {
		_paragraphLine = new ParagraphLine();
	}

}
