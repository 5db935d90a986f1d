package org.brarimex.filters3.framemaker2;

/**
 * Thrown when a target language cannot be written in the MIF version of the document.
 */
public class UnsupportedLanguageException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * The message follows the class name in the errors file.
     */
    public UnsupportedLanguageException(String message) {
        super(message);
    }
}
