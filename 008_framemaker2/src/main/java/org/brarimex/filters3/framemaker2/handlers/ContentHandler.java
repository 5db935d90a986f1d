/*
 * Defines the events that a StructuredFileReader delivers to whichever handler is currently set on
 * it: document start and end, element start and end with their stream positions, and byte content.
 */
package org.brarimex.filters3.framemaker2.handlers;

import org.brarimex.filters3.framemaker2.Bytes;
import org.brarimex.filters3.framemaker2.MifParseException;
import org.xml.sax.Attributes;

/**
 * Receives SAX-like parse events from a <code>StructuredFileReader</code>.
 */
public interface ContentHandler
{
    void bytes( Bytes bytesCopy );

    void endDocument() throws MifParseException;

    /**
     * Handlers store these stream positions as span bounds. An example is the start and end of a
     * cross-reference definition.
     */
    void endElement( String localName, long elementEndStreamPosition ) throws MifParseException;

    void startDocument() throws MifParseException;

    void startElement( String localName, Attributes atts, long elementStartStreamPosition )
        throws MifParseException;
}
