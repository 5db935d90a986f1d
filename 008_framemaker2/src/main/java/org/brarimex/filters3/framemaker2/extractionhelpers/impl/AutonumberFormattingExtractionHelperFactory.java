/*
 * Returns the autonumber helper for the current version: the under-four variant when
 * isVersionUnderFourFileAligning is true, otherwise the standard helper, in both cases its shared
 * instance.
 */
package org.brarimex.filters3.framemaker2.extractionhelpers.impl;

import static org.brarimex.filters3.framemaker2.FiltersVersionUtils.isVersionUnderFourFileAligning;

import org.brarimex.filters3.framemaker2.extractionhelpers.ExtractionHelper;

public class AutonumberFormattingExtractionHelperFactory {

	public static ExtractionHelper getExtractionHelper() {
		if (isVersionUnderFourFileAligning()) {
			return AutonumberFormattingVersionUnderFourExtractionHelper.getInstance();
		} else {
			return AutonumberFormattingExtractionHelper.getInstance();
		}
	}
}
