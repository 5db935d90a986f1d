/*
 * Builds a map of cross-reference formats, keyed by name, from an "XRefFormats" block. Each
 * "XRefFormat" start creates a new current format and a new Position. "XRefName" and "XRefDef"
 * fill them in, and the start and end positions of "XRefDef" record where the definition lies in
 * the stream. The end of "XRefFormat" stores the finished format under its name. The end of
 * "XRefFormats" returns control to the caller, and DocumentHandler later exposes the map.
 */
package org.brarimex.filters3.framemaker2.handlers;

import java.util.LinkedHashMap;
import java.util.Map;

import org.brarimex.filters3.framemaker2.MifParseException;
import org.brarimex.filters3.framemaker2.MifUtils;
import org.brarimex.filters3.framemaker2.StructuredFileReader;
import org.brarimex.filters3.framemaker2.elements.CrossReferenceFormat;
import org.brarimex.filters3.framemaker2.elements.Position;
import org.xml.sax.Attributes;

public class CrossReferenceFormatsHandler
    extends AbstractDefaultHandler
{
    private CrossReferenceFormat _currentCrossReferenceFormat;
    private Position _currentCrossReferenceFormatPosition;
    /**
     * The LinkedHashMap keeps formats in document order. A later format with an equal name
     * replaces the earlier value but keeps the original insertion slot.
     */
    private Map<String, CrossReferenceFormat> _crossReferenceFormats;

    CrossReferenceFormatsHandler( StructuredFileReader reader, DocumentHandler documentHandler,
                                  AbstractDefaultHandler callerHandler )
    {
        super( reader, documentHandler, callerHandler );

        _crossReferenceFormats = new LinkedHashMap<String, CrossReferenceFormat>();
    }

    @Override
    public void endElement( String localName, long endElementStreamPosition ) throws MifParseException
    {
        switch( localName )
        {
        case "XRefFormats":
            returnToCallerHandler( localName, endElementStreamPosition );
            break;
        case "XRefFormat":
            addToCrossReferenceFormats( getCurrentCrossReferenceFormat() );
            break;
        // The Position was created at the "XRefFormat" start and received its start at the
        // "XRefDef" start; this end event closes the span before it is attached. For example, a
        // definition starting at 120 and ending at 180 yields the span 120..180.
        case "XRefDef":
            Position currentCrossReferenceFormatPosition = getCurrentCrossReferenceFormatPosition();
            currentCrossReferenceFormatPosition.setEnd( endElementStreamPosition );

            getCurrentCrossReferenceFormat().setDefinitionPosition( currentCrossReferenceFormatPosition );
            break;
        }
    }

    @Override
    public void startElement( String localName, Attributes atts, long elementStartStreamPosition )
        throws MifParseException
    {
        switch( localName )
        {
        case "XRefFormat":
            // Must come before "XRefName" and "XRefDef", because both dereference the current
            // format and position that this creates.
            resetCurrentCrossReferenceFormat();
            break;
        case "XRefName":
            getCurrentCrossReferenceFormat().setName( atts.getValue( 0 ) );
            break;
        case "XRefDef":
            // Stores the definition text with quotes removed by MifUtils and records where the
            // element begins, so the matching end event can complete the span.
            getCurrentCrossReferenceFormat().setDefinition( MifUtils.removeTextQuotes( atts.getValue( 0 ) ) );
            getCurrentCrossReferenceFormatPosition().setStart( elementStartStreamPosition );
            break;
        }
    }

    /**
     * The key is whatever name "XRefName" set, so formats with equal names overwrite each other.
     */
    private void addToCrossReferenceFormats( CrossReferenceFormat crossReferenceFormat )
    {
        getCrossReferenceFormats().put( crossReferenceFormat.getName(), crossReferenceFormat );
    }

    private CrossReferenceFormat getCurrentCrossReferenceFormat()
    {
        return _currentCrossReferenceFormat;
    }

    private Position getCurrentCrossReferenceFormatPosition()
    {
        return _currentCrossReferenceFormatPosition;
    }

    private void resetCurrentCrossReferenceFormat()
    {
        _currentCrossReferenceFormat = new CrossReferenceFormat();
        _currentCrossReferenceFormatPosition = new Position();
    }

    Map<String, CrossReferenceFormat> getCrossReferenceFormats()
    {
        return _crossReferenceFormats;
    }
}
