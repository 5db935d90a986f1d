/*
 * Collects a ConditionalText from a "Conditional" element while this handler is set on the reader.
 * The start of "Conditional" creates a fresh object, and each "InCondition" adds its first
 * attribute value as a condition. The end of "Conditional" hands control back to the caller. The
 * result stays readable through getConditionalText until the next "Conditional" replaces it.
 */
package org.brarimex.filters3.framemaker2.handlers;

import org.brarimex.filters3.framemaker2.MifParseException;
import org.brarimex.filters3.framemaker2.StructuredFileReader;
import org.brarimex.filters3.framemaker2.elements.ConditionalText;
import org.xml.sax.Attributes;

public class ConditionalTextHandler
    extends AbstractDefaultHandler
{
    private ConditionalText _conditionalText;

    ConditionalTextHandler( StructuredFileReader reader, DocumentHandler documentHandler,
                            AbstractDefaultHandler callerHandler )
    {
        super( reader, documentHandler, callerHandler );
    }

    @Override
    public void endElement( String localName, long elementEndStreamPosition ) throws MifParseException
    {
        switch( localName )
        {
        case "Conditional":
            returnToCallerHandler( localName, elementEndStreamPosition );
            break;
        }
    }

    @Override
    public void startElement( String localName, Attributes atts, long elementStartStreamPosition )
        throws MifParseException
    {
        switch( localName )
        {
        case "Conditional":
            createConditionalText();
            break;
        // Relies on "Conditional" having started first; otherwise the current object is still
        // null. Only the first attribute value is taken as the condition.
        case "InCondition":
            ConditionalText conditionalText = getConditionalText();

            conditionalText.addCondition( atts.getValue( 0 ) );
            break;
        }
    }

    private void createConditionalText()
    {
        _conditionalText = new ConditionalText();
    }

    ConditionalText getConditionalText()
    {
        return _conditionalText;
    }
}
