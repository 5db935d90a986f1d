/*
 * Builds the ordered catalog of paragraph formats, keyed by paragraph tag, from a paragraph
 * catalog element. Each Pgf start creates a ParagraphFormat that the later child elements fill in:
 * PgfTag sets its tag, PgfAlignment its alignment, PgfNumFormat an autonumber definition with its
 * stream span, and PgfFont a font parsed by a shared FontHandler. When the PgfFont end reaches
 * this handler, the font first updates the document's inheritance state. The font and the
 * resulting state then go to the catalog inheritance handler before the font is attached to the
 * current format. The PgfCatalog end returns control to the caller.
 */
package org.brarimex.filters3.framemaker2.handlers;

import java.util.LinkedHashMap;
import java.util.Map;

import org.brarimex.filters3.framemaker2.MifParseException;
import org.brarimex.filters3.framemaker2.MifUtils;
import org.brarimex.filters3.framemaker2.StructuredFileReader;
import org.brarimex.filters3.framemaker2.elements.AutonumberFormatting;
import org.brarimex.filters3.framemaker2.elements.Font;
import org.brarimex.filters3.framemaker2.elements.ParagraphFormat;
import org.brarimex.filters3.framemaker2.elements.Position;
import org.brarimex.filters3.framemaker2.handlers.inheritance.DocumentInheritanceHandler;
import org.brarimex.filters3.framemaker2.handlers.inheritance.ParagraphCatalogInheritanceHandler;
import org.xml.sax.Attributes;

public class ParagraphCatalogHandler extends AbstractDefaultHandler {
    // =============================================================================================
    // Private members
    // =============================================================================================

    private FontHandler _fontHandler;
    private ParagraphCatalogInheritanceHandler _paragraphCatalogInheritanceHandler;
    /**
     * LinkedHashMap keeps tags in the order they were first inserted. Storing an existing tag
     * again replaces the value without moving its position.
     */
    private Map<String, ParagraphFormat> _paragraphCatalog;
    /**
     * The format currently being filled. Every child case dereferences it, so each one relies on a
     * Pgf start having created it first.
     */
    private ParagraphFormat _paragraphFormat;

    // =============================================================================================
    // Constructor
    // =============================================================================================

    ParagraphCatalogHandler(StructuredFileReader reader, DocumentHandler documentHandler, AbstractDefaultHandler callerHandler) {
        super(reader, documentHandler, callerHandler);

        _fontHandler = new FontHandler(reader, documentHandler, this);
        // One inheritance handler is shared by every PgfFont in this catalog.
        _paragraphCatalogInheritanceHandler=new ParagraphCatalogInheritanceHandler(null, null);
        _paragraphCatalog = new LinkedHashMap<String, ParagraphFormat>();
    }

    // =============================================================================================
    // Public methods
    // =============================================================================================

	@Override
	public void endElement(String localName, long elementEndStreamPosition) throws MifParseException {
		switch (localName) {
			case "Pgf":
				ParagraphFormat paragraphFormat = getParagraphFormat();
				// Stored under the tag read so far. A later Pgf with the same tag replaces the
				// earlier format.
				getParagraphCatalog().put(paragraphFormat.getParagraphFormatTag(), paragraphFormat);
				break;
			case "PgfFont" : // <PgfFont ...>
				Font font = getFontHandler().getFont();
				DocumentInheritanceHandler documentInheritanceHandler = getDocumentHandler().getInheritanceHandler();
				// The document-wide font state is updated first, because the next call reads that
				// state back through getCurrentFontState.
				documentInheritanceHandler.updateCurrentFontStateWithParagraphCatalogFont(font);

				getParagraphCatalogInheritanceHandler().updateParagraphCatalogFont(font, documentInheritanceHandler.getCurrentFontState());

				// Paragraph Catalog entry that this font is part of
				paragraphFormat = getParagraphFormat();
				paragraphFormat.setParagraphFormatFont(font);
				// add the updated paragraph catalog entry to the collection
				getParagraphCatalog().put(paragraphFormat.getParagraphFormatTag(), paragraphFormat);
				break;
			case "PgfCatalog" :
				returnToCallerHandler(localName, elementEndStreamPosition);
				break;
			case "PgfNumFormat" :
				// Completes the span opened at the PgfNumFormat start. For example, start 1200 and
				// end 1260 record where the definition lies in the stream. This depends on the
				// start case having created the AutonumberFormatting for the current format.
				this.getParagraphFormat().getAutonumberFormatting().getDefinitionPosition().setEnd(elementEndStreamPosition);
				break;
			default :
		}
	}

	@Override
	public void startElement(String localName, Attributes atts, long elementStartStreamPosition) throws MifParseException {
		switch (localName) {
			case "Pgf":
				createParagraphFormat();
				break;
			case "PgfTag" : // <PgfTag ...>
				getParagraphFormat().setParagraphFormatTag(atts.getValue(0));
				break;
			case "PgfFont" : // <PgfFont ...>
				FontHandler fontHandler = getFontHandler();
				getReader().setContentHandler(fontHandler);
				// Forwarding the PgfFont start lets FontHandler begin a new Font, so fonts already
				// attached to earlier formats are not reused.
				fontHandler.startElement(localName, atts, elementStartStreamPosition);
				break;
			case "PgfNumFormat" : // <PgfNumFormat ...>
				ParagraphFormat paragraphformat = this.getParagraphFormat();
				// The format string is stored with its surrounding quotes removed.
				AutonumberFormatting autonumberFormatting = new AutonumberFormatting(MifUtils.removeTextQuotes(atts.getValue(0)));
				Position definitionPosition = new Position();
				definitionPosition.setStart(elementStartStreamPosition);
				autonumberFormatting.setDefinitionPosition(definitionPosition);
				paragraphformat.setAutonumberFormatting(autonumberFormatting);
				break;
			case "PgfAlignment" : // <PgfAlignment ...>
				// The alignment is kept as the raw first attribute value, without conversion.
				this.getParagraphFormat().setPgfCatalogAlignmentValue(atts.getValue(0));
				break;
			default :
		}
	}

	// =============================================================================================
	// Private methods
	// =============================================================================================

	private void createParagraphFormat() {
		_paragraphFormat = new ParagraphFormat();

	}

	private FontHandler getFontHandler() {
		return _fontHandler;
	}

	private ParagraphCatalogInheritanceHandler getParagraphCatalogInheritanceHandler()
	{
		return _paragraphCatalogInheritanceHandler;
	}

	private ParagraphFormat getParagraphFormat() {
		return _paragraphFormat;
	}

	// =============================================================================================
	// Internal methods
	// =============================================================================================

	Map<String, ParagraphFormat> getParagraphCatalog() {
		// Returns the live map rather than a copy, so later Pgf ends also show through a reference
		// taken earlier.
		return _paragraphCatalog;
	}
}
