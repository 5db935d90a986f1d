package org.brarimex.foundation3.core.exception;

/**
 * Thrown when a method gets an argument it cannot accept, for example an invalid rule value.
 */
public class InvalidArgumentException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, and caught by any handler of IllegalArgumentException.
     */
    public InvalidArgumentException(String message) {
        super(message);
    }
}
