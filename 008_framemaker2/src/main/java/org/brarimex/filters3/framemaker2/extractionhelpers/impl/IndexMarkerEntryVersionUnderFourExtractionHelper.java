/*
 * Index marker helper for the under-four branch, which performs no stripping.
 */
package org.brarimex.filters3.framemaker2.extractionhelpers.impl;

import org.brarimex.filters3.framemaker2.extractionhelpers.ExtractionHelper;

public class IndexMarkerEntryVersionUnderFourExtractionHelper implements ExtractionHelper {

	private static ExtractionHelper _instance = null;

	private IndexMarkerEntryVersionUnderFourExtractionHelper() {}

	public static ExtractionHelper getInstance() {
		if (_instance == null) {
			_instance = new IndexMarkerEntryVersionUnderFourExtractionHelper();
		}

		return _instance;
	}

	@Override
	public String extractTextOnly(String difinition) {
		// Input is returned as is, so null stays null and blanks are not emptied, unlike the
		// standard helpers.
		return difinition;
	}
}
