/*
 * Picks the index marker helper: the under-four variant when isVersionUnderFourFileAligning is
 * true, otherwise the standard helper, returning its shared instance.
 */
package org.brarimex.filters3.framemaker2.extractionhelpers.impl;

import static org.brarimex.filters3.framemaker2.FiltersVersionUtils.isVersionUnderFourFileAligning;

import org.brarimex.filters3.framemaker2.extractionhelpers.ExtractionHelper;

public class IndexMarkerEntryExtractionHelperFactory {

	public static ExtractionHelper getExtractionHelper() {
		if (isVersionUnderFourFileAligning()) {
			return IndexMarkerEntryVersionUnderFourExtractionHelper.getInstance();
		} else {
			return IndexMarkerEntryExtractionHelper.getInstance();
		}
	}
}
