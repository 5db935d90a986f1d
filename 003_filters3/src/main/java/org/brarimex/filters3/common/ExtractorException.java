package org.brarimex.filters3.common;

/**
 * Failure of an extractor, e.g. input that cannot be read or parsed.
 */
public class ExtractorException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ExtractorException(String message)
    {
        super(message);
    }

    /**
     * The message is the cause's toString().
     */
    public ExtractorException(Throwable cause)
    {
        super(cause);
    }

    public ExtractorException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
