/*
 * Handles parse events for one text-inset text block. A TiText start creates a new TextInsetText,
 * and later TiEOLisEOP and TiTxtEncoding starts store their first attribute value on it. The
 * closing TiText hands control back to the caller handler, which then reads the result through
 * getText.
 */
package org.brarimex.filters3.framemaker2.handlers.textinset;

import org.brarimex.filters3.framemaker2.MifParseException;
import org.brarimex.filters3.framemaker2.StructuredFileReader;
import org.brarimex.filters3.framemaker2.elements.textinset.TextInsetText;
import org.brarimex.filters3.framemaker2.handlers.AbstractDefaultHandler;
import org.brarimex.filters3.framemaker2.handlers.DocumentHandler;
import org.xml.sax.Attributes;

@SuppressWarnings("nls")
public class TextInsetTextHandler extends AbstractDefaultHandler {

    private TextInsetText _text;

    protected TextInsetTextHandler(StructuredFileReader reader,
            DocumentHandler documentHandler,
            AbstractDefaultHandler callerHandler) {
        super(reader, documentHandler, callerHandler);
    }

    @Override
    public void endElement(String localName, long endElementStreamPosition) throws MifParseException {
        // End events of nested elements are ignored, so this handler stays active across the
        // children of the block.
        if (localName.equals("TiText")) {
            returnToCallerHandler(localName, endElementStreamPosition);
        }
    }

    public TextInsetText getText() {
        return _text;
    }

    @Override
    public void startElement(String localName, Attributes atts, long elementStartStreamPosition) throws MifParseException {

        TextInsetText text = getText();
        // The first attribute is read for every element but used only by the two property cases
        // below.
        String attributeValue = atts.getValue(0);

        switch (localName) {

            case "TiText":
                // Each TiText start replaces the previous object, so getText returns the most
                // recent block.
                createText();
                break;

            case "TiEOLisEOP":
                text.setEolIsEop(attributeValue);
                break;

            case "TiTxtEncoding":
                text.setEncoding(attributeValue);
                break;

            default:
                break;
        }
    }

    private void createText() {
        _text = new TextInsetText();
    }
}
