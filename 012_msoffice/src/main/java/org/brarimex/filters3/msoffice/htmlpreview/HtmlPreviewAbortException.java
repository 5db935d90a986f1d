/*
 * Unchecked exception that WordHtmlPreviewer.createHtmlPreview rethrows as is, whereas it wraps
 * any other exception from the aligner in a plain RuntimeException.
 */
package org.brarimex.filters3.msoffice.htmlpreview;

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
