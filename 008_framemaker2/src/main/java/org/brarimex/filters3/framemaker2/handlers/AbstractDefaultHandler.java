/*
 * Provides the shared base for the handler chain. It is a no-op implementation of the parse-event
 * interface that also holds the reader, the top-level document handler and the handler that passed
 * control to this one. Subclasses override only the events they need. When a subclass sees the end
 * of its own element, it calls returnToCallerHandler. That call makes the caller the reader's
 * current event target again and forwards the same end event to it, so the caller can collect the
 * result.
 */
package org.brarimex.filters3.framemaker2.handlers;

import org.brarimex.filters3.framemaker2.Bytes;
import org.brarimex.filters3.framemaker2.MifParseException;
import org.brarimex.filters3.framemaker2.StructuredFileReader;
import org.xml.sax.Attributes;

/**
 * A default implementation of the <code>ContentHandler</code> interface.<br>
 * Uses the default values of no-op methods.
 */
public class AbstractDefaultHandler
    implements ContentHandler
{
    private StructuredFileReader _reader;
    private DocumentHandler _documentHandler;
    /**
     * The handler that set this one on the reader and gets control back at the end; it is null for
     * the document handler, which is built with no caller.
     */
    private AbstractDefaultHandler _callerHandler;

    protected AbstractDefaultHandler( StructuredFileReader reader, DocumentHandler documentHandler,
                                      AbstractDefaultHandler callerHandler )
    {
        _reader = reader;
        _documentHandler = documentHandler;
        _callerHandler = callerHandler;
    }

    @Override
    public void bytes( Bytes bytesCopy ) {
    }

    @Override
    public void endDocument() throws MifParseException {
    }

    @Override
    public void endElement( String localName, long streamPosition ) throws MifParseException {
    }

    @Override
    public void startDocument() throws MifParseException {
    }

    @Override
    public void startElement( String localName, Attributes atts, long elementStartStreamPosition )
        throws MifParseException
    {
    }

    protected StructuredFileReader getReader()
    {
        return _reader;
    }

    /**
     * Must only be called on a handler built with a non-null caller, because the caller is
     * dereferenced. The reader is switched first so that any later events go to the caller.
     */
    protected void returnToCallerHandler( String localName, long elementEndPosition ) throws MifParseException
    {
        AbstractDefaultHandler callerHandler = getCallerHandler();
        getReader().setContentHandler( callerHandler );

        // Forwarding the end event is how the caller learns that this handler finished. For
        // example, DocumentHandler takes the finished paragraph when it receives the end of
        // "Para".
        callerHandler.endElement( localName, elementEndPosition );
    }

    AbstractDefaultHandler getCallerHandler()
    {
        return _callerHandler;
    }

    DocumentHandler getDocumentHandler()
    {
        return _documentHandler;
    }
}
