package org.brarimex.foundation3.core.progress;

/**
 * Thrown when the user (or a listener on the user's behalf) stops a running process.
 */
public class UserAbortException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so it passes through methods that declare no exceptions.
     */
    public UserAbortException() {
        super("Aborted by user");
    }
}
