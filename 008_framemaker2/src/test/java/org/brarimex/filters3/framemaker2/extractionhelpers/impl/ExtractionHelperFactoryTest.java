package org.brarimex.filters3.framemaker2.extractionhelpers.impl;

import static org.junit.jupiter.api.Assertions.*;

import org.brarimex.filters3.framemaker2.FiltersVersionUtils;
import org.brarimex.filters3.framemaker2.elements.MifObjectType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ExtractionHelperFactoryTest {

    @AfterEach
    void reset() {
        FiltersVersionUtils.setFiltersVersion(null);
    }

    private static String textOf(MifObjectType type, String definition) {
        return ExtractionHelperFactory.getExtractionHelper(type).extractTextOnly(definition);
    }

    @Test
    void formatsOfATxlfFromBeforeVersionFourLoseBuildingBlocksAndHexCharacters() {
        FiltersVersionUtils.setFiltersVersion(FiltersVersionUtils.FILTERS_VERSION_BETA);
        for (MifObjectType type : new MifObjectType[] { MifObjectType.VARIABLE_FORMAT, MifObjectType.CROSS_REFERENCE_FORMAT }) {
            assertEquals("see page ", textOf(type, "see page <$pagenum\\>"), type.name());
            assertEquals("ab", textOf(type, "a\\x15 b"), type.name());
            assertEquals("", textOf(type, "<$paratext\\>"), type.name());
            assertEquals("", textOf(type, " "), type.name());
        }
        // text of that version is taken as it is
        assertEquals("see <$pagenum\\>", textOf(MifObjectType.TEXT, "see <$pagenum\\>"));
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
