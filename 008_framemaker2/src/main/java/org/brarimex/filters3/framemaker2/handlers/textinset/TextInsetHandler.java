/*
 * Builds a TextInset from a TextInset element. Simple properties are read directly, and four
 * nested blocks (api client, flow, text and text table) are delegated to dedicated sub-handlers.
 * On a nested start tag it switches the reader's content handler to the matching sub-handler and
 * replays the start tag to it, so the sub-handler creates its own object. The end case for each
 * nested block then copies that sub-handler's result into the current TextInset. The caller reads
 * the finished object with getTextInset after this handler returns control on the closing
 * TextInset.
 */
package org.brarimex.filters3.framemaker2.handlers.textinset;

import org.brarimex.filters3.framemaker2.MifParseException;
import org.brarimex.filters3.framemaker2.StructuredFileReader;
import org.brarimex.filters3.framemaker2.elements.textinset.TextInset;
import org.brarimex.filters3.framemaker2.elements.textinset.TextInsetApiClient;
import org.brarimex.filters3.framemaker2.elements.textinset.TextInsetFlow;
import org.brarimex.filters3.framemaker2.elements.textinset.TextInsetTable;
import org.brarimex.filters3.framemaker2.handlers.AbstractDefaultHandler;
import org.brarimex.filters3.framemaker2.handlers.DocumentHandler;
import org.xml.sax.Attributes;

public class TextInsetHandler extends AbstractDefaultHandler
{

    private TextInsetApiClientHandler _apiClientHandler;

    private TextInsetFlowHandler _flowHandler;

    private TextInsetTableHandler _tableHandler;

    private TextInsetTextHandler _textHandler;

    private TextInset _textInset;

    public TextInsetHandler( StructuredFileReader reader, DocumentHandler documentHandler,
            AbstractDefaultHandler callerHandler )
    {
        super( reader, documentHandler, callerHandler );

        // The sub-handlers are created once and reused for every text inset. Each gets this
        // handler as its caller, so control comes back here when its block closes.
        _apiClientHandler = new TextInsetApiClientHandler( reader, documentHandler, this );
        _flowHandler = new TextInsetFlowHandler( reader, documentHandler, this );
        _tableHandler = new TextInsetTableHandler( reader, documentHandler, this );
        _textHandler = new TextInsetTextHandler( reader, documentHandler, this );
    }

    @Override
    public void endElement( String elementName, long docStreamPos ) throws MifParseException
    {
        TextInset textInset = getTextInset();

        switch ( elementName )
        {
        case "TextInset":

            returnToCallerHandler( elementName, docStreamPos );

            break;
        // The sub-handler's current object is attached by reference. That works because the
        // sub-handler creates a new object for each block instead of reusing the old one.
        case "TiApiClient":
            TextInsetApiClient localApiClient = getApiClientHandler().getApiClient();
            textInset.setApiClient( localApiClient );
            break;
        case "TiFlow":
            TextInsetFlow flow = getFlowHandler().getFlow();
            textInset.setFlow( flow );
            break;
        case "TiText":
            textInset.setText( getTextHandler().getText() );
            break;
        case "TiTextTable":
            TextInsetTable table = getTableHandler().getTable();
            textInset.setTable( table );
            break;
        }
    }

    public TextInset getTextInset()
    {
        return _textInset;
    }

    @Override
    public void startElement( String elementName, Attributes attrs, long docStreamPos ) throws MifParseException
    {

        TextInset textInset = getTextInset();

        // The value of the first attribute, or null under SAX rules when there is none.
        // TiLastUpdate also reads the second attribute and stores the pair as seconds and
        // microseconds.
        String value = attrs.getValue( 0 );

        switch ( elementName )
        {
        case "TextInset":
            createTextInset();
            break;
        case "TiName":
            textInset.setName( value );
            break;
        case "TiSrcFile":
            textInset.setSrcFile( value );
            break;
        case "TiAutoUpdate":
            textInset.setAutoUpdate( value );
            break;
        case "TiLastUpdate":
            textInset.setLastUpdateSeconds( value );
            textInset.setLastUpdateMicroseconds( attrs.getValue( 1 ) );
            break;
        case "TextInsetLocked":
            textInset.setLocked( value );
            break;
        case "TiImportHint":
            textInset.setImportHint( value );
            break;
        case "UserString":
            textInset.setUserString( value );
            break;
        // The reader is switched before the start tag is forwarded. The sub-handler first creates
        // its object, and every following child element goes to it rather than to this handler.
        case "TiApiClient":
            TextInsetApiClientHandler apiClientHandler = getApiClientHandler();
            getReader().setContentHandler( apiClientHandler );
            apiClientHandler.startElement( elementName, attrs, docStreamPos );
            break;
        case "TiFlow":
            TextInsetFlowHandler flowHandler = getFlowHandler();
            getReader().setContentHandler( flowHandler );
            flowHandler.startElement( elementName, attrs, docStreamPos );
            break;
        case "TiText":
            TextInsetTextHandler textHandler = getTextHandler();
            getReader().setContentHandler( textHandler );
            textHandler.startElement( elementName, attrs, docStreamPos );
            break;
        case "TiTextTable":
            TextInsetTableHandler tableHandler = getTableHandler();
            getReader().setContentHandler( tableHandler );
            tableHandler.startElement( elementName, attrs, docStreamPos );
            break;
        }
    }

    /**
     * Runs at each TextInset start, so values from a previous inset never carry into the next.
     * Every property case assumes this has already run.
     */
    private void createTextInset()
    {
        _textInset = new TextInset();
    }

    private TextInsetApiClientHandler getApiClientHandler()
    {
        return _apiClientHandler;
    }

    private TextInsetFlowHandler getFlowHandler()
    {
        return _flowHandler;
    }

    private TextInsetTableHandler getTableHandler()
    {
        return _tableHandler;
    }

    private TextInsetTextHandler getTextHandler()
    {
        return _textHandler;
    }
}
