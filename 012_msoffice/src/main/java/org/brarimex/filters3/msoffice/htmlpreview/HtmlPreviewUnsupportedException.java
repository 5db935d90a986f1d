/*
 * Unchecked exception built on UnsupportedOperationException, so code that catches that standard
 * type also catches this one; each constructor forwards the message and cause to the superclass.
 */
package org.brarimex.filters3.msoffice.htmlpreview;

public class HtmlPreviewUnsupportedException extends UnsupportedOperationException {
	private static final long serialVersionUID = 6805012034980622334L;

	public HtmlPreviewUnsupportedException() {
		super();
	}

	public HtmlPreviewUnsupportedException(String message) {
		super(message);
	}

	public HtmlPreviewUnsupportedException(String message, Throwable cause) {
		super(message, cause);
	}

	public HtmlPreviewUnsupportedException(Throwable cause) {
		super(cause);
	}
}
