/*
 * Collects the properties of one font definition into a Font object, from start events that each
 * carry one property. A start of Font or PgfFont begins a new Font. Each known property element
 * copies its first attribute value into the matching setter, and unknown elements are ignored. The
 * matching end of Font or PgfFont hands control back to the calling handler. The same handler type
 * serves both font catalog entries and paragraph catalog fonts, and both of those callers read the
 * result through getFont.
 */
package org.brarimex.filters3.framemaker2.handlers;

import org.brarimex.filters3.framemaker2.MifParseException;
import org.brarimex.filters3.framemaker2.StructuredFileReader;
import org.brarimex.filters3.framemaker2.elements.Font;
import org.xml.sax.Attributes;

public class FontHandler extends AbstractDefaultHandler {
    // =============================================================================================
    // Private members
    // =============================================================================================

    private Font _font;

    // =============================================================================================
    // Constructor
    // =============================================================================================

    FontHandler(StructuredFileReader reader, DocumentHandler documentHandler, AbstractDefaultHandler caller) {
        super(reader, documentHandler, caller);

        // A Font exists from construction, so getFont does not return null even before any font
        // has started.
        _font = new Font();
    }

    // =============================================================================================
    // Public methods
    // =============================================================================================

	@Override
	public void endElement(String localName, long elementEndStreamPosition) throws MifParseException {
		switch (localName) {
			case "Font" :
			case "PgfFont" :
				// Either container name ends the font, because the same property elements appear
				// under a catalog Font and under a paragraph format's PgfFont.
				returnToCallerHandler(localName, elementEndStreamPosition);
				break;
			default :
				break;
			// NOP - all other calls will be received in start element operation.
		}
	}

	@Override
	public void startElement(String localName, Attributes atts, long elementStartStreamPosition) throws MifParseException {
		Font font = getFont();
		// The first attribute is read once for every element, including the container elements.
		// For SAX Attributes, an index past the end gives null rather than an exception.
		String attributeValue = atts.getValue(0);
		switch (localName) {
			case "Font" :
				// A new object is created rather than the old fields being cleared. Callers keep
				// references to fonts already returned, such as entries in a catalog map, and
				// reusing the old object would overwrite them.
				resetFont();
				break;
			case "PgfFont":
				resetFont();
				break;
			case "FTag" :
				font.setTag(attributeValue);
				break;
			case "FFamily" :
				font.setFamily(attributeValue);
				break;
			case "FAngle" :
				font.setAngle(attributeValue);
				break;
			case "FWeight" :
				font.setWeight(attributeValue);
				break;
			case "FVar" :
				font.setVar(attributeValue);
				break;
			case "FPostScriptName" :
				font.setPostScriptName(attributeValue);
				break;
			case "FPlatformName" :
				font.setPlatformName(attributeValue);
				break;
			case "FLanguage" :
				font.setLanguage(attributeValue);
				break;
			case "FEncoding" :
				font.setEncoding(attributeValue);
				break;
			case "FSize" :
				// Size is the only property built from two attributes, joined by one space. For
				// example, values 12.0 and pt give the string "12.0 pt".
				font.setSize(attributeValue + " " + atts.getValue(1));
				break;
			case "FColor" :
				font.setColor(attributeValue);
				break;
			case "FSeparation" :
				font.setSeparation(attributeValue);
				break;
			case "FStretch" :
				font.setStretch(attributeValue);
				break;
			case "FBackgroundColor" :
				font.setBackgroundColor(attributeValue);
				break;
			case "FUnderlining" :
				font.setUnderlining(attributeValue);
				break;
			case "FOverline" :
				font.setOverline(attributeValue);
				break;
			case "FStrike" :
				font.setStrike(attributeValue);
				break;
			case "FChangeBar" :
				font.setChangeBar(attributeValue);
				break;
			case "FPosition" :
				font.setPosition(attributeValue);
				break;
			case "FOutline" :
				font.setOutline(attributeValue);
				break;
			case "FShadow" :
				font.setShadow(attributeValue);
				break;
			case "FPairKern" :
				font.setPairKern(attributeValue);
				break;
			case "FCase" :
				font.setCase(attributeValue);
				break;
			case "FDX" :
				font.setDX(attributeValue);
				break;
			case "FDY" :
				font.setDY(attributeValue);
				break;
			case "FDW" :
				font.setDW(attributeValue);
				break;
			case "FTsume" :
				font.setTsume(attributeValue);
				break;
			case "FLocked" :
				font.setLocked(attributeValue);
				break;
			default :
				break;
		}
	}

	// =============================================================================================
	// Private methods
	// =============================================================================================

	private void resetFont() {
		_font = new Font();
	}

	// =============================================================================================
	// Internal methods
	// =============================================================================================

	Font getFont() {
		// Returns the font being built. After the matching end element it holds the complete
		// definition, until the next Font or PgfFont start replaces the object.
		return _font;
	}
}
