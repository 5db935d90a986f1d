/*
 * Follows the pages of the document. For each text rectangle ID and each text line, it records the
 * page type it was read under, and it counts how many pages of each type appear. The current page
 * type is set by each PageType element and applies to every later catalog entry until the next
 * PageType element. Text lines are parsed by a shared TextLineHandler, entered by switching the
 * reader's content handler and forwarding the start event. The Page end returns control to the
 * caller.
 */
package org.brarimex.filters3.framemaker2.handlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.brarimex.filters3.framemaker2.MifParseException;
import org.brarimex.filters3.framemaker2.PageType;
import org.brarimex.filters3.framemaker2.StructuredFileReader;
import org.brarimex.filters3.framemaker2.elements.TextLine;
import org.xml.sax.Attributes;

public class PageHandler extends AbstractDefaultHandler {
    // =============================================================================================
    // Private members
    // =============================================================================================

    private Map<String, PageType> _frameCatalog;
    private boolean _inTextRectangle;
    /**
     * Not cleared at a Page start. IDs and lines read before a page's PageType element are
     * therefore filed under the previous page's type, or under null on the first page.
     */
    private PageType _currentPageType;
    private List<TextLine> _textLines;
    private TextLineHandler _textLineHandler;
    /**
     * Maps each text line's unique ID to the page type current when that line ended.
     */
    private Map<String, PageType> _textLineCatalog;
    /**
     * Number of PageType elements seen for each raw type name. The counts accumulate across all
     * pages for the handler's lifetime.
     */
    private Map<String, Integer> _pagesCount;
    // =============================================================================================
    // Constructor
    // =============================================================================================

    PageHandler(StructuredFileReader reader, DocumentHandler documentHandler, AbstractDefaultHandler callerHandler) {
        super(reader, documentHandler, callerHandler);

        _frameCatalog = new HashMap<String, PageType>();
        _textLineCatalog = new HashMap<String, PageType>();
		_textLineHandler = new TextLineHandler(reader, documentHandler, this);
		_pagesCount = new HashMap<String, Integer>();
		// The list exists from construction, so getTextLines returns an empty list, not null,
		// before any page.
		resetTextLines();

    }

    // =============================================================================================
    // Public methods
    // =============================================================================================

	@Override
	public void endElement(String localName, long elementEndStreamPosition) throws MifParseException {
		switch (localName) {
			case "TextRect" :
				// Leaving the rectangle stops ID elements from being catalogued, so IDs elsewhere
				// on the page are ignored.
				resetInTextRectangle();
				break;
			case "Page" :
				returnToCallerHandler(localName, elementEndStreamPosition);
				break;
			case "TextLine" :
				addTextLine(getTextLineHandler().getCurrentTextLine());
				break;
			default :
		}
	}

	private void addTextLine(TextLine currentTextLine) {
		_textLines.add(currentTextLine);
		// A text line whose unique ID was already seen replaces the page type stored for it.
		_textLineCatalog.put(currentTextLine.getUniqueId(),_currentPageType);

	}

	@Override
	public void startElement(String localName, Attributes attributes, long elementStartStreamPosition) throws MifParseException {
		switch (localName) {
			case "TextRect" :
				setInsideTextRectangle();
				break;
			case "ID":
				// Every ID between the TextRect start and end is catalogued, not only the first
				// one, because the flag is cleared only at the TextRect end.
				if(isInsideTextRectangle()) addTextRectangleToCatalog(attributes.getValue(0));
				break;
			case "PageType":
				String pagetype = attributes.getValue(0);
				setCurrentPageType(pagetype);
				mapPagesCount(pagetype);
				break;
			case "Page":
				// Each page starts with an empty list, so getTextLines returns only the lines of
				// the page currently or most recently read.
				resetTextLines();
				break;
			case "TextLine" :
				TextLineHandler textLineHandler = getTextLineHandler();
				getReader().setContentHandler(textLineHandler);
				textLineHandler.startElement(localName, attributes, elementStartStreamPosition);
				break;
			default :
		}
	}

	/**
	 * Increments the count for a page type name, storing 1 on the first sighting. For example, a
	 * name seen three times ends with the value 3.
	 */
	private void mapPagesCount(String key) {
		Integer count = _pagesCount.get(key);
		if(count == null)
		{
			_pagesCount.put(key, Integer.valueOf(1));
		}
		else
		{
			_pagesCount.put(key, Integer.valueOf(count.intValue() + 1));
		}
	}

	// =============================================================================================
	// Private methods
	// =============================================================================================

	private TextLineHandler getTextLineHandler() {
		return _textLineHandler;
	}

	private void resetTextLines()
	{
		_textLines = new ArrayList<TextLine>();
	}

	// =============================================================================================
	// Internal methods
	// =============================================================================================
	List<TextLine> getTextLines()
	{
		return _textLines;
	}

	private void addTextRectangleToCatalog(String value) {
		_frameCatalog.put(value, _currentPageType);
	}

	private boolean isInsideTextRectangle() {
		return _inTextRectangle;
	}

	private void resetInTextRectangle() {
		_inTextRectangle = false;
	}

	private void setCurrentPageType(String value) {
		_currentPageType = PageType.getPageTypeByName(value);
	}

	private void setInsideTextRectangle() {
		_inTextRectangle = true;
	}

	Map<String, PageType> getFrameCatalog() {
		return _frameCatalog;
	}

    Map<String, PageType> getTextLineCatalog() {
        return _textLineCatalog;
    }

    public Map<String, Integer> getPagesCount() {
        return _pagesCount;
    }
}
