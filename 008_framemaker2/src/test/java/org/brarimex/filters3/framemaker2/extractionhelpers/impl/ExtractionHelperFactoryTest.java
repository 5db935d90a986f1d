/*
 * Checks that, with the filters version set to the current one, the extraction helper factory
 * hands back the very same singleton instances of the variable-format and cross-reference-format
 * helpers.
 */
package org.brarimex.filters3.framemaker2.extractionhelpers.impl;

import static org.junit.jupiter.api.Assertions.*;

import org.brarimex.filters3.framemaker2.FiltersVersionUtils;
import org.brarimex.filters3.framemaker2.elements.MifObjectType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ExtractionHelperFactoryTest {

    @AfterEach
    void reset() {
        // The version is static state, so it is cleared after each test to keep later tests from
        // inheriting it.
        FiltersVersionUtils.setFiltersVersion(null);
    }

    @Test
    void theCurrentVersionUsesTheCurrentHelpers() {
        FiltersVersionUtils.setFiltersVersion(FiltersVersionUtils.CURRENT_FILTERS_VERSION);
        assertSame(VariableFormatExtractionHelper.getInstance(),
                ExtractionHelperFactory.getExtractionHelper(MifObjectType.VARIABLE_FORMAT));
        assertSame(CrossReferenceFormatExtractionHelper.getInstance(),
                ExtractionHelperFactory.getExtractionHelper(MifObjectType.CROSS_REFERENCE_FORMAT));
    }
}
