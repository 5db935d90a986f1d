/*
 * Strips markup from an index marker entry with replaceAll removals. Four Constants patterns
 * always run: HTML elements, entities, hex character references and building blocks. A pattern
 * from RegexContainer is removed afterwards when the version check allows it. Unlike the format
 * helpers, there is no character-format or escaped-character pass, and no under-six check.
 * getInstance hands out one lazily created instance.
 */
package org.brarimex.filters3.framemaker2.extractionhelpers.impl;

import static org.apache.commons.lang.StringUtils.EMPTY;
import static org.brarimex.filters3.framemaker2.FiltersVersionUtils.isVersionUnderSevenFileAligning;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.framemaker2.Constants;
import org.brarimex.filters3.framemaker2.configuration.RegexContainer;
import org.brarimex.filters3.framemaker2.extractionhelpers.ExtractionHelper;

public class IndexMarkerEntryExtractionHelper implements ExtractionHelper {

    private static ExtractionHelper _instance = null;

    private IndexMarkerEntryExtractionHelper() {}

    public static ExtractionHelper getInstance() {
        if (_instance == null) {
            _instance = new IndexMarkerEntryExtractionHelper();
        }

        return _instance;
    }

    @Override
    public String extractTextOnly(String difinition) {
		// Blank or null input returns an empty string.
		if (StringUtils.isNotBlank(difinition)) {
            difinition = difinition.replaceAll(Constants.HTML_ELEMENT_PATTERN.pattern(), EMPTY);
            difinition = difinition.replaceAll(Constants.HTML_ENTITY_PATTERN.pattern(), EMPTY);
            difinition = difinition.replaceAll(Constants.HEX_CHAR_REFERENCE_PATTERN.pattern(), EMPTY);
            difinition = difinition.replaceAll(Constants.BUILDING_BLOCK_PATTERN.pattern(), EMPTY);
            // Runs only when isVersionUnderSevenFileAligning is false and RegexContainer holds a
            // regex. The null check keeps pattern() from being called on null.
            if (!isVersionUnderSevenFileAligning() && RegexContainer.getRegex() != null) {
                difinition = difinition.replaceAll(RegexContainer.getRegex().pattern(), EMPTY);
            }
        } else {
            difinition = EMPTY;
        }

        return difinition;
    }
}
