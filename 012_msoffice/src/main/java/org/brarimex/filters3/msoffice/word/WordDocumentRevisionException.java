/*
 * Checked exception with one fixed message, read once from the Messages bundle when the class is
 * initialized.
 */
package org.brarimex.filters3.msoffice.word;

public class WordDocumentRevisionException extends Exception {

	private static final String MESSAGE = Messages
			.getString("WordDocumentRevisionException.0"); //$NON-NLS-1$

	public WordDocumentRevisionException() {
		super(MESSAGE);
	}
}
