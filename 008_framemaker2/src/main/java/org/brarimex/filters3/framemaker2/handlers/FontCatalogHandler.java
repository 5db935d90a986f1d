/*
 * Builds a map of font definitions, keyed by font tag, while a font catalog is read. When a Font
 * element starts, the reader's content handler is switched to one shared FontHandler, and the
 * start event is forwarded so that handler begins a new font. When the Font end event reaches this
 * handler again, the font that FontHandler last built is stored under its tag. The end of
 * FontCatalog hands control back to the calling handler.
 */
package org.brarimex.filters3.framemaker2.handlers;

import java.util.HashMap;
import java.util.Map;

import org.brarimex.filters3.framemaker2.MifParseException;
import org.brarimex.filters3.framemaker2.StructuredFileReader;
import org.brarimex.filters3.framemaker2.elements.Font;
import org.xml.sax.Attributes;

public class FontCatalogHandler extends AbstractDefaultHandler {
    // =============================================================================================
    // Private members
    // =============================================================================================

    private FontHandler _fontHandler;
    private Map<String, Font> _fontCatalog;

    // =============================================================================================
    // Constructor
    // =============================================================================================

    FontCatalogHandler(StructuredFileReader reader, DocumentHandler documentHandler, AbstractDefaultHandler caller) {
        super(reader, documentHandler, caller);

        // A single FontHandler is reused for every Font in the catalog. It creates a fresh Font
        // object at each start, so fonts already stored here are not changed by later parsing.
        _fontHandler = new FontHandler(reader, documentHandler, this);
        _fontCatalog = new HashMap<String, Font>();
    }

    // =============================================================================================
    // Public methods
    // =============================================================================================

	@Override
	public void endElement(String localName, long elementEndStreamPosition) throws MifParseException {
		switch (localName) {
			case "Font" :
				// add the font to the collection
				Font font = getFontHandler().getFont();
				// Fonts are keyed by the tag read from their FTag element. A later font with a tag
				// already present replaces the earlier entry, because put overwrites.
				getFontCatalog().put(font.getTag(), font);
				break;
			case "FontCatalog" :
				returnToCallerHandler(localName, elementEndStreamPosition);
				break;
			default :
				break;
		}
	}

	@Override
	public void startElement(String localName, Attributes atts, long elementStartStreamPosition) throws MifParseException {
		switch (localName) {
			case "Font" :
				FontHandler fontHandler = getFontHandler();
				getReader().setContentHandler(fontHandler);
				// Forwarding the start event lets FontHandler reset its font for this element.
				// After the switch, the reader routes only the following events to it.
				fontHandler.startElement(localName, atts, elementStartStreamPosition);
				break;
			default :
				break;
		}
	}

	// =============================================================================================
	// Private methods
	// =============================================================================================

	private FontHandler getFontHandler() {
		return _fontHandler;
	}

	// =============================================================================================
	// Internal methods
	// =============================================================================================

	Map<String, Font> getFontCatalog() {
		// Returns the live map rather than a copy, so entries added by later Font ends also appear
		// in a reference taken earlier.
		return _fontCatalog;
	}
}
