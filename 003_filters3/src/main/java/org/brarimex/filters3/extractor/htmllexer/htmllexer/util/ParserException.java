package org.brarimex.filters3.extractor.htmllexer.htmllexer.util;

/**
 * The page could not be lexed (it could not be read).
 */
public class ParserException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * The cause is the error that stopped the lexing, kept for the stack trace.
     */
    public ParserException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
