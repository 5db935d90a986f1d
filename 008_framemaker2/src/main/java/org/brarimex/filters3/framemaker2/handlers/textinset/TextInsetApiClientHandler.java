/*
 * Reads the body of one TiApiClient element into a TextInsetApiClient. It receives elements once
 * the text-inset handler has switched the reader to it. It creates the object on the opening
 * element and fills name, source, type and data from each child element's first attribute. On its
 * own closing element it returns control to the caller handler, which reads the result through
 * getApiClient.
 */
package org.brarimex.filters3.framemaker2.handlers.textinset;

import org.brarimex.filters3.framemaker2.MifParseException;
import org.brarimex.filters3.framemaker2.StructuredFileReader;
import org.brarimex.filters3.framemaker2.elements.textinset.TextInsetApiClient;
import org.brarimex.filters3.framemaker2.handlers.AbstractDefaultHandler;
import org.brarimex.filters3.framemaker2.handlers.DocumentHandler;
import org.xml.sax.Attributes;

public class TextInsetApiClientHandler extends AbstractDefaultHandler
{

    /**
     * Replaced by a new object at each TiApiClient start, so the caller has to take the result
     * before the next block begins.
     */
    private TextInsetApiClient _apiClient;

    protected TextInsetApiClientHandler( StructuredFileReader reader, DocumentHandler documentHandler,
            AbstractDefaultHandler callerHandler )
    {
        super( reader, documentHandler, callerHandler );
    }

    @Override
    public void endElement( String elementName, long docStreamPos ) throws MifParseException
    {
        // Only the block's own closing tag hands control back; closing tags of child elements are
        // ignored.
        if ( elementName.equals( "TiApiClient" ) )
        {
            returnToCallerHandler( elementName, docStreamPos );
        }
    }

    public TextInsetApiClient getApiClient()
    {
        return _apiClient;
    }

    @Override
    public void startElement( String elementName, Attributes attrs, long docStreamPos ) throws MifParseException
    {

        TextInsetApiClient apiClient = getApiClient();

        // Under SAX rules this is null when the element has no attributes. It is only used by the
        // child cases, and element names not listed below are ignored.
        String value = attrs.getValue( 0 );

        switch ( elementName )
        {
        case "TiApiClient":
            createApiClient();
            break;
        case "TiClientName":
            apiClient.setName( value );
            break;
        case "TiClientSource":
            apiClient.setSource( value );
            break;
        case "TiClientType":
            apiClient.setType( value );
            break;
        case "TiClientData":
            apiClient.setData( value );
            break;
        }
    }

    private void createApiClient()
    {
        _apiClient = new TextInsetApiClient();
    }

}
