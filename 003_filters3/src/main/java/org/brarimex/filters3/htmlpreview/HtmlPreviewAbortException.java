/*
 * Unchecked exception that stops HTML preview creation; the aligner and previewer rethrow it
 * unchanged rather than wrapping it like other failures.
 */
package org.brarimex.filters3.htmlpreview;

public class HtmlPreviewAbortException extends RuntimeException {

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
