/*
 * Defines an unchecked exception for alignment failures that can carry a segment id and the
 * cause's message in a localized text.
 */
package org.brarimex.filters3.msoffice.common;

public class AlignException extends RuntimeException {
	private static final String MESSAGE = Messages.getString("AlignException.0");
	private static final long serialVersionUID = -4627236851821509965L;

	public AlignException(String segmentId, Throwable throwable) {
		// The localized MESSAGE is a format string that takes the segment id first and the cause's
		// message second; a null throwable throws NullPointerException here.
		super(String.format(MESSAGE, segmentId, throwable.getMessage()), throwable);
	}

	public AlignException(Throwable throwable) {
		super(throwable);
	}
}
