package org.brarimex.foundation3.xliff.notification;

/**
 * Ends a conversion or merge: a listener cancelled it, or the TXLF document cannot be read.
 */
public class XliffNotificationException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  /**
   * Unchecked, so callers need not declare it; interrupt throws it on a cancel.
   */
  public XliffNotificationException(String message) {
    super(message);
  }

  public XliffNotificationException(String message, Throwable cause) {
    super(message, cause);
  }
}
