/*
 * Picks the cross-reference helper: the under-four variant when isVersionUnderFourFileAligning is
 * true, otherwise the standard helper, returning its shared instance either way.
 */
package org.brarimex.filters3.framemaker2.extractionhelpers.impl;

import static org.brarimex.filters3.framemaker2.FiltersVersionUtils.isVersionUnderFourFileAligning;

import org.brarimex.filters3.framemaker2.extractionhelpers.ExtractionHelper;

public class CrossReferenceFormatExtractionHelperFactory {
	
	public static ExtractionHelper getExtractionHelper() {
		if (isVersionUnderFourFileAligning()) {
			return CrossReferenceFormatVersionUnderFourExtractionHelper.getInstance();
		} else {
			return CrossReferenceFormatExtractionHelper.getInstance();
		}
	}

}
