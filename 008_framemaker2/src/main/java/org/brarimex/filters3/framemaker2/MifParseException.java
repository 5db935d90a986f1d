/*
 * Checked exception whose message inserts the given text, or the cause's message, into a localized
 * template.
 */
package org.brarimex.filters3.framemaker2;

public class MifParseException extends Exception {
    private static final long serialVersionUID = -7058508711751560103L;
    private static final String MESSAGE = Messages.getString("MifParserException.0");

    public MifParseException(String message) {
        super(String.format(MESSAGE, message));
    }

    public MifParseException(Throwable cause) {
        super(String.format(MESSAGE, cause.getMessage()), cause);
    }
}
