/*
 * Picks the variable format helper: the under-four variant when isVersionUnderFourFileAligning is
 * true, otherwise the standard helper's shared instance.
 */
package org.brarimex.filters3.framemaker2.extractionhelpers.impl;

import static org.brarimex.filters3.framemaker2.FiltersVersionUtils.isVersionUnderFourFileAligning;

import org.brarimex.filters3.framemaker2.extractionhelpers.ExtractionHelper;

public class VariableFormatExtractionHelperFactory {

	public static ExtractionHelper getExtractionHelper() {
		if (isVersionUnderFourFileAligning()) {
			return VariableFormatVersionUnderFourExtractionHelper.getInstance();
		} else {
			return VariableFormatExtractionHelper.getInstance();
		}
	}

}
