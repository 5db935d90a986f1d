/*
 * Returns the under-fourteen formula handler when
 * FiltersVersion.isVersionUnderFourteenFileAligning() is true and the over-thirteen handler
 * otherwise, both built with the given extraction support.
 */
package org.brarimex.filters3.msoffice.excel;

import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.filters3.msoffice.common.FiltersVersion;

public class ExcelFormulaHandlerFactory {

	static ExcelFormulaHandler getExcelFormulaHandler(final ExtractionSupport extractionSupport) {
		if (FiltersVersion.isVersionUnderFourteenFileAligning()) {
			return new ExcelFormulaUnderFourteenVersionHandler(extractionSupport);
		}
		return new ExcelFormulaOverThirteenVersionHandler(extractionSupport);
	}
}
