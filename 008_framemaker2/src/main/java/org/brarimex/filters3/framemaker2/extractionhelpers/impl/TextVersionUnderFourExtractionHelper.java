/*
 * Text helper for the under-four branch, which leaves its input unchanged.
 */
package org.brarimex.filters3.framemaker2.extractionhelpers.impl;

import org.brarimex.filters3.framemaker2.extractionhelpers.ExtractionHelper;

public class TextVersionUnderFourExtractionHelper implements ExtractionHelper {

	private static ExtractionHelper _instance = null;

	private TextVersionUnderFourExtractionHelper() {}

	public static ExtractionHelper getInstance() {
		if (_instance == null) {
			_instance = new TextVersionUnderFourExtractionHelper();
		}

		return _instance;
	}

	@Override
	public String extractTextOnly(String difinition) {
		// Returns the argument itself, so null and blank input pass straight through.
		return difinition;
	}
}
