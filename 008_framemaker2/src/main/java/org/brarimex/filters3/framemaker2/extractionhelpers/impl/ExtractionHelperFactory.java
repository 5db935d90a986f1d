/*
 * Maps a MifObjectType to the per-type factory, and each factory then chooses a version-specific
 * helper. A null type throws from the switch.
 */
package org.brarimex.filters3.framemaker2.extractionhelpers.impl;

import org.brarimex.filters3.framemaker2.elements.MifObjectType;
import org.brarimex.filters3.framemaker2.extractionhelpers.ExtractionHelper;

public class ExtractionHelperFactory {

	public static ExtractionHelper getExtractionHelper(MifObjectType type) {
		switch(type) {
			case VARIABLE_FORMAT:
				return VariableFormatExtractionHelperFactory.getExtractionHelper();
			case CROSS_REFERENCE_FORMAT:
				return CrossReferenceFormatExtractionHelperFactory.getExtractionHelper();
			case TEXT:
				return TextExtractionHelperFactory.getExtractionHelper();
			case AUTONUMBER_FORMATTING:
				return AutonumberFormattingExtractionHelperFactory.getExtractionHelper();
			// Both marker entry types share the index marker helper.
			case MARKER_ENTRY:
				return IndexMarkerEntryExtractionHelperFactory.getExtractionHelper();
			case MARKER_ENTRY_LEVEL:
				return IndexMarkerEntryExtractionHelperFactory.getExtractionHelper();
			// Any other type yields null, so callers must check the result before calling
			// extractTextOnly.
			default:
				return null;
		}

	}

}
