/*
 * Picks the text helper: the under-four variant when isVersionUnderFourFileAligning is true,
 * otherwise the standard one.
 */
package org.brarimex.filters3.framemaker2.extractionhelpers.impl;

import static org.brarimex.filters3.framemaker2.FiltersVersionUtils.isVersionUnderFourFileAligning;

import org.brarimex.filters3.framemaker2.extractionhelpers.ExtractionHelper;

public class TextExtractionHelperFactory {

	public static ExtractionHelper getExtractionHelper() {
		if (isVersionUnderFourFileAligning()) {
			return TextVersionUnderFourExtractionHelper.getInstance();
		} else {
			return TextExtractionHelper.getInstance();
		}
	}
}
