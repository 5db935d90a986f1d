/*
 * Unchecked exception that the preview path rethrows unchanged, while every other failure there is
 * wrapped in a new exception.
 */
package org.brarimex.filters3.markdown.htmlpreview;

public class HtmlPreviewAbortException extends RuntimeException {

	private static final long serialVersionUID = 6805012034980622334L;

	public HtmlPreviewAbortException() {
		super();
	}

	public HtmlPreviewAbortException(String message) {
		super(message);
	}

	public HtmlPreviewAbortException(String message, Throwable cause) {
		super(message, cause);
	}

	public HtmlPreviewAbortException(Throwable cause) {
		super(cause);
	}

}
