/*
 * Strips markup from a cross-reference format definition with a chain of replaceAll removals that
 * all use an empty replacement. Five Constants patterns always run. An escaped-character pass and
 * a configured-pattern pass depend on the version checks and on RegexContainer. Unlike the
 * autonumber helper, there is no autonumber-formatting pass. getInstance hands out one lazily
 * created instance.
 */
package org.brarimex.filters3.framemaker2.extractionhelpers.impl;

import static org.apache.commons.lang.StringUtils.EMPTY;
import static org.brarimex.filters3.framemaker2.FiltersVersionUtils.isVersionUnderSevenFileAligning;
import static org.brarimex.filters3.framemaker2.FiltersVersionUtils.isVersionUnderSixFileAligning;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.framemaker2.Constants;
import org.brarimex.filters3.framemaker2.configuration.RegexContainer;
import org.brarimex.filters3.framemaker2.extractionhelpers.ExtractionHelper;

public class CrossReferenceFormatExtractionHelper implements ExtractionHelper {

    private static ExtractionHelper _instance = null;

    private CrossReferenceFormatExtractionHelper() {}

    public static ExtractionHelper getInstance() {
        if (_instance == null) {
            _instance = new CrossReferenceFormatExtractionHelper();
        }

        return _instance;
    }

	@Override
	public String extractTextOnly(String difinition) {
		// Blank or null input becomes an empty string, never null.
		if (StringUtils.isNotBlank(difinition)) {
            // Only the pattern text reaches replaceAll, so it is recompiled on every call and
            // compile-time flags are dropped. Each pass works on the previous pass's result.
            difinition = difinition.replaceAll(Constants.HTML_ELEMENT_PATTERN.pattern(), EMPTY);
            difinition = difinition.replaceAll(Constants.HTML_ENTITY_PATTERN.pattern(), EMPTY);
            difinition = difinition.replaceAll(Constants.HEX_CHAR_REFERENCE_PATTERN.pattern(), EMPTY);
            difinition = difinition.replaceAll(Constants.BUILDING_BLOCK_PATTERN.pattern(), EMPTY);
            difinition = difinition.replaceAll(Constants.CHARACTER_FORMAT_PATTERN.pattern(), EMPTY);
            // Escaped characters are removed only when isVersionUnderSixFileAligning returns
            // false.
            if (!isVersionUnderSixFileAligning()) {
                difinition = difinition.replaceAll(Constants.ESCAPED_CHARACTERS_PATTERN.pattern(), EMPTY);
            }
            // Needs both a version of seven or later and a non-null regex from RegexContainer. The
            // null check prevents a failure when calling pattern().
            if (!isVersionUnderSevenFileAligning() && RegexContainer.getRegex() != null) {
                difinition = difinition.replaceAll(RegexContainer.getRegex().pattern(), EMPTY);
            }
        } else {
            difinition = EMPTY;
        }

        return difinition;
    }
}
