/*
 * Reads the body of one TiTextTable element into a TextInsetTable. It creates the table on the
 * opening element, then copies the first attribute of each known child element into it: tag, row
 * order, column count, separators, header row count, empty-header flag and text encoding. On the
 * closing TiTextTable it returns control to the caller handler, which then reads the table through
 * getTable.
 */
package org.brarimex.filters3.framemaker2.handlers.textinset;

import org.brarimex.filters3.framemaker2.MifParseException;
import org.brarimex.filters3.framemaker2.StructuredFileReader;
import org.brarimex.filters3.framemaker2.elements.textinset.TextInsetTable;
import org.brarimex.filters3.framemaker2.handlers.AbstractDefaultHandler;
import org.brarimex.filters3.framemaker2.handlers.DocumentHandler;
import org.xml.sax.Attributes;

public class TextInsetTableHandler extends AbstractDefaultHandler
{

    /**
     * A new table is created at each TiTextTable start, so the caller must take the result before
     * the next block begins.
     */
    private TextInsetTable _table;

    protected TextInsetTableHandler( StructuredFileReader reader, DocumentHandler documentHandler,
            AbstractDefaultHandler callerHandler )
    {
        super( reader, documentHandler, callerHandler );
    }

    @Override
    public void endElement( String elementName, long docStreamPos ) throws MifParseException
    {
        // Only the closing TiTextTable gives control back; closing tags of child elements are
        // ignored.
        if ( elementName.equals( "TiTextTable" ) )
        {
            returnToCallerHandler( elementName, docStreamPos );
        }
    }

    public TextInsetTable getTable()
    {
        return _table;
    }

    @Override
    public void startElement( String elementName, Attributes attrs, long docStreamPos ) throws MifParseException
    {
        TextInsetTable table = getTable();

        // Null under SAX rules when the element has no attributes. Only the child cases use it,
        // and element names not listed are ignored.
        String value = attrs.getValue( 0 );

        switch ( elementName )
        {
        // Must come before any child element, because every other case writes into the table
        // created here.
        case "TiTextTable":
            createTable();
            break;
        case "TiTblTag":
            table.setTag( value );
            break;
        case "TiTblIsByRow":
            table.setIsByRow( value );
            break;
        case "TiTblNumCols":
            table.setNumCols( value );
            break;
        case "TiTblSep":
            table.setSep( value );
            break;
        case "TiTblNumSep":
            table.setNumSep( value );
            break;
        case "TiTblNumHdrRows":
            table.setNumHdrRows( value );
            break;
        case "TiTblHeadersEmpty":
            table.setHeadersEmpty( value );
            break;
        case "TiTblTxtEncoding":
            table.setEncoding( value );
            break;
        }
    }

    private void createTable()
    {
        _table = new TextInsetTable();
    }
}
