package org.brarimex.filters3.filterservice;

/**
 * Checked exception for filter failures; callers must catch or declare it.
 */
public class FilterServiceException extends Exception {

    /**
     * Fixed so serialized instances stay compatible across builds.
     */
    private static final long serialVersionUID = -3301671593449279632L;

    /**
     * Constructs a new exception with null as its detail message.
     */
    public FilterServiceException() {

    }

    /**
     * Constructs a new exception with the specified detail message.
     * 
     * @param message
     *            - IN - the detail message.
     */
    public FilterServiceException(String message) {
        super(message);
    }

    /**
     * Constructs a new exception with the specified detail message and cause.
     * 
     * @param message
     *            - IN - the detail message.
     * @param throwable
     *            - IN - instance of java.lang.Throwable.
     */
    public FilterServiceException(String message, Throwable throwable) {
        super(message, throwable);
    }

    /**
     * Constructs a new exception with the specified cause and a detail message of (cause==null ? null : cause.toString()) (where the
     * detail message is meant for exception chaining).
     * 
     * @param throwable
     *            - IN - instance of java.lang.Throwable.
     */
    public FilterServiceException(Throwable throwable) {
        // The detail message becomes cause.toString(), or null when the cause is null.
        super(throwable);
    }
}
