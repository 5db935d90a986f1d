/*
 * Captures one cross reference from an "XRef" element. The "XRef" start creates a new
 * CrossReference. Each recognised child element copies its first attribute value into the matching
 * property; the last-update time uses two values. The end of "XRef" returns control to the caller.
 * The result stays readable through getCrossReference until the next "XRef" replaces it.
 */
package org.brarimex.filters3.framemaker2.handlers;

import org.brarimex.filters3.framemaker2.MifParseException;
import org.brarimex.filters3.framemaker2.StructuredFileReader;
import org.brarimex.filters3.framemaker2.elements.CrossReference;
import org.xml.sax.Attributes;

public class CrossReferenceHandler
    extends AbstractDefaultHandler
{
    private CrossReference _crossReference;

    CrossReferenceHandler( StructuredFileReader reader, DocumentHandler documentHandler,
                           AbstractDefaultHandler callerHandler )
    {
        super( reader, documentHandler, callerHandler );
    }

    @Override
    public void endElement( String localName, long endElementStreamPosition ) throws MifParseException
    {
        switch( localName )
        {
        case "XRef":
            returnToCallerHandler( localName, endElementStreamPosition );
            break;
        }
    }

    @Override
    public void startElement( String localName, Attributes atts, long elementStartStreamPosition )
        throws MifParseException
    {
        // Both values are read before the switch. At the "XRef" start they refer to the previous
        // object, or to null, and go unused. Child cases therefore depend on "XRef" having started
        // first. Under the SAX Attributes contract, getValue returns null when the index has no
        // attribute.
        CrossReference crossReference = getCrossReference();
        String attributeValue = atts.getValue( 0 );

        switch( localName )
        {
        case "XRef":
            createCrossReference();
            break;
        case "XRefName":
            crossReference.setName( attributeValue );
            break;
        // The last-update time arrives as two values, seconds first and microseconds second.
        case "XRefLastUpdate":
            crossReference.setLastUpdateSeconds( attributeValue );
            crossReference.setLastUpdateMicroseconds( atts.getValue( 1 ) );
            break;
        case "XRefLocked":
            crossReference.setLocked( attributeValue );
            break;
        case "XRefSrcText":
            crossReference.setSrcText( attributeValue );
            break;
        case "XRefSrcIsElem":
            crossReference.setSrcIsElem( attributeValue );
            break;
        case "XRefSrcFile":
            crossReference.setSrcFile( attributeValue );
            break;
        case "XRefSrcElemNonUniqueId":
            crossReference.setSrcElemNonUniqueId( attributeValue );
            break;
        case "XRefAltText":
            crossReference.setAltText( attributeValue );
            break;
        case "XRefClientName":
            crossReference.setApiClientName( attributeValue );
            break;
        case "XRefClientType":
            crossReference.setApiClientType( attributeValue );
            break;
        }
    }

    private void createCrossReference()
    {
        _crossReference = new CrossReference();
    }

    CrossReference getCrossReference()
    {
        return _crossReference;
    }
}
