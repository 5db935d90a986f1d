/*
 * Reads one frame, recording its identifier and the text lines it contains. The start of Frame
 * clears the line list and raises a flag, so only the first ID element after it is taken as the
 * frame identifier. Each TextLine is parsed by a shared TextLineHandler: the reader is switched to
 * it and the start event is forwarded. When the TextLine end reaches this handler, the line that
 * handler built is appended. The Frame end returns control to the caller.
 */
package org.brarimex.filters3.framemaker2.handlers;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.filters3.framemaker2.MifParseException;
import org.brarimex.filters3.framemaker2.StructuredFileReader;
import org.brarimex.filters3.framemaker2.elements.TextLine;
import org.xml.sax.Attributes;

public class FrameHandler extends AbstractDefaultHandler {
    // =============================================================================================
    // Private members
    // =============================================================================================

    private String _currentFrameId;
    /**
     * Created at each Frame start, so this is null until the first frame and otherwise holds only
     * the current frame's lines.
     */
    private List<TextLine> _textLines;
    private TextLineHandler _textLineHandler;
    /**
     * True from the Frame start until the first ID is consumed. Later ID elements inside the same
     * frame leave the identifier unchanged.
     */
    private boolean _inFrame;
    // =============================================================================================
    // Constructor
    // =============================================================================================

    FrameHandler(StructuredFileReader reader, DocumentHandler documentHandler, AbstractDefaultHandler callerHandler) {
        super(reader, documentHandler, callerHandler);
		_textLineHandler = new TextLineHandler(reader, documentHandler, this);

    }

    // =============================================================================================
    // Public methods
    // =============================================================================================

	@Override
	public void endElement(String localName, long elementEndStreamPosition) throws MifParseException {
		switch (localName) {
			case "Frame" :
				returnToCallerHandler(localName, elementEndStreamPosition);
				break;
			case "TextLine" :
				// Appends the line that the shared TextLineHandler holds when this end event
				// arrives. Nothing is appended if no Frame start has created the list yet, since
				// the list is then null.
				getTextLines().add(getTextLineHandler().getCurrentTextLine());
				break;
			default :
				break;
		}
	}

	@Override
	public void startElement(String localName, Attributes attributes, long elementStartStreamPosition) throws MifParseException {
		switch (localName) {
			case "Frame" :
				resetTextLines();
				setInFrame(true);
				break;
			case "ID" :
				if (isInFrame()) {
					setCurrentFrameId(attributes.getValue(0));
					setInFrame(false);
				}
				break;
			case "TextLine" :
				TextLineHandler textLineHandler = getTextLineHandler();
				getReader().setContentHandler(textLineHandler);
				// Forwarding the TextLine start lets the child handler begin its line, because
				// from here on the reader delivers events to it instead of to this handler.
				textLineHandler.startElement(localName, attributes, elementStartStreamPosition);
				break;
			default :
				break;
		}
	}

	// =============================================================================================
	// Private methods
	// =============================================================================================

	private TextLineHandler getTextLineHandler() {
		return _textLineHandler;
	}

	private boolean isInFrame()
	{
		return _inFrame;
	}

	private void resetTextLines() {
		_textLines = new ArrayList<TextLine>();
	}

	private void setCurrentFrameId(String currentFrameId)
	{
		_currentFrameId = currentFrameId;
	}

	private void setInFrame(boolean inFrame)
	{
		_inFrame = inFrame;
	}

	// =============================================================================================
	// Internal methods
	// =============================================================================================

	String getCurrentFrameId()
	{
		return _currentFrameId;
	}

	List<TextLine> getTextLines()
	{
		return _textLines;
	}
}
