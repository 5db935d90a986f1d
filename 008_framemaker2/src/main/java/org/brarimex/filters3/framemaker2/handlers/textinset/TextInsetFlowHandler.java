/*
 * Reads the body of one TiFlow element into a TextInsetFlow. It creates the object on the opening
 * element and copies the first attribute of each known child element (formatting, main flow, page
 * space, name and the two format-removal settings) into it. On the closing TiFlow it returns
 * control to the caller handler, which then reads the result through getFlow.
 */
package org.brarimex.filters3.framemaker2.handlers.textinset;

import org.brarimex.filters3.framemaker2.MifParseException;
import org.brarimex.filters3.framemaker2.StructuredFileReader;
import org.brarimex.filters3.framemaker2.elements.textinset.TextInsetFlow;
import org.brarimex.filters3.framemaker2.handlers.AbstractDefaultHandler;
import org.brarimex.filters3.framemaker2.handlers.DocumentHandler;
import org.xml.sax.Attributes;

public class TextInsetFlowHandler extends AbstractDefaultHandler
{

    /**
     * Recreated at each TiFlow start, so a previous flow is never modified. The caller must take
     * the result before the next block starts.
     */
    private TextInsetFlow _flow;

    protected TextInsetFlowHandler( StructuredFileReader reader, DocumentHandler documentHandler,
            AbstractDefaultHandler callerHandler )
    {
        super( reader, documentHandler, callerHandler );
    }

    @Override
    public void endElement( String elementName, long docStreamPos ) throws MifParseException
    {
        // Closing tags of child elements stay with this handler. Only the closing TiFlow hands
        // control back.
        if ( elementName.equals( "TiFlow" ) )
        {
            returnToCallerHandler( elementName, docStreamPos );
        }
    }

    public TextInsetFlow getFlow()
    {
        return _flow;
    }

    @Override
    public void startElement( String elementName, Attributes attrs, long docStreamPos ) throws MifParseException
    {
        TextInsetFlow flow = getFlow();

        // SAX returns null here for an element with no attributes. Only the child cases use the
        // value, and unknown element names are ignored.
        String value = attrs.getValue( 0 );

        switch ( elementName )
        {
        case "TiFlow":
            createFlow();
            break;
        case "TiFormatting":
            flow.setFormatting( value );
            break;
        case "TiMainFlow":
            flow.setMainFlow( value );
            break;
        case "TiPageSpace":
            flow.setPageSpace( value );
            break;
        case "TiFlowName":
            flow.setName( value );
            break;
        case "TiFormatRemoveOverrides":
            flow.setFormatRemoveOverrides( value );
            break;
        case "TiFormatRemovePageBreaks":
            flow.setFormatRemovePageBreaks( value );
            break;
        }
    }

    private void createFlow()
    {
        _flow = new TextInsetFlow();
    }
}
