/*
 * Unchecked exception for format-handling failures; PresentationFormatHelper.getSaveFormat throws
 * it with a localized message when a load format code has no save format mapping.
 */
package org.brarimex.filters3.msoffice.powerpoint.formatdetection;

public class PresentationFormatException extends RuntimeException {
  private static final long serialVersionUID = 6805012034980622334L;

  public PresentationFormatException() {
    super();
  }

  public PresentationFormatException(final String message) {
    super(message);
  }

  public PresentationFormatException(final String message, final Throwable cause) {
    super(message, cause);
  }

  public PresentationFormatException(final Throwable cause) {
    super(cause);
  }
}
