package org.brarimex.filters3.framemaker2;

import java.io.IOException;
import java.io.InputStream;

import org.brarimex.filters3.framemaker2.handlers.ContentHandler;

/**
 * Reads structured FrameMaker files and reports their content to a
 * {@link ContentHandler}.
 */
public interface StructuredFileReader {

    /**
     * Gets the handler that receives the parsed content.
     * 
     * @return the content handler
     */
    public ContentHandler getContentHandler();

    /**
     * Parses the contents of a FrameMaker file.
     * 
     * @param sourceFileInputStream
     *            the stream of the file to parse
     * @throws IOException
     *             if reading the stream fails
     * @throws MifParseException
     *             if the file cannot be parsed
     */
    public void parse(InputStream sourceFileInputStream) throws IOException, MifParseException;

    /**
     * Sets the handler that receives the parsed content.
     */
    public void setContentHandler(ContentHandler contentHandler);

}
