package org.brarimex.foundation.locale;

/**
 * Thrown when a string is not a valid locale code.
 */
public class LocaleException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so callers need no throws clause. Catching IllegalArgumentException also catches
     * this.
     */
    public LocaleException(String message) {
        super(message);
    }
}
