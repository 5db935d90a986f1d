/*
 * Strips markup from a variable format definition with chained replaceAll removals that use an
 * empty replacement. Five Constants patterns always run, in the same order as the cross-reference
 * helper. Escaped characters are removed for versions of six or later. A configured pattern from
 * RegexContainer is removed for versions of seven or later. getInstance hands out one lazily
 * created instance.
 */
package org.brarimex.filters3.framemaker2.extractionhelpers.impl;

import static org.brarimex.filters3.framemaker2.FiltersVersionUtils.isVersionUnderSevenFileAligning;
import static org.brarimex.filters3.framemaker2.FiltersVersionUtils.isVersionUnderSixFileAligning;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.framemaker2.Constants;
import org.brarimex.filters3.framemaker2.configuration.RegexContainer;
import org.brarimex.filters3.framemaker2.extractionhelpers.ExtractionHelper;

public class VariableFormatExtractionHelper implements ExtractionHelper {

    private static ExtractionHelper _instance = null;

    private VariableFormatExtractionHelper() {}

    public static ExtractionHelper getInstance() {
        if (_instance == null) {
            _instance = new VariableFormatExtractionHelper();
        }

        return _instance;
    }

    @Override
    public String extractTextOnly(String difinition) {
        // Blank or null input yields an empty string, never null.
        if (StringUtils.isNotBlank(difinition)) {
            // Only the pattern text is passed, so each call recompiles the regex without the
            // original flags, and each pass works on the previous result.
            difinition = difinition.replaceAll(Constants.HTML_ELEMENT_PATTERN.pattern(), StringUtils.EMPTY);
            difinition = difinition.replaceAll(Constants.HTML_ENTITY_PATTERN.pattern(), StringUtils.EMPTY);
            difinition = difinition.replaceAll(Constants.HEX_CHAR_REFERENCE_PATTERN.pattern(), StringUtils.EMPTY);
            difinition = difinition.replaceAll(Constants.BUILDING_BLOCK_PATTERN.pattern(), StringUtils.EMPTY);
            difinition = difinition.replaceAll(Constants.CHARACTER_FORMAT_PATTERN.pattern(), StringUtils.EMPTY);
            // Runs only when isVersionUnderSixFileAligning returns false.
            if (!isVersionUnderSixFileAligning()) {
                difinition = difinition.replaceAll(Constants.ESCAPED_CHARACTERS_PATTERN.pattern(), StringUtils.EMPTY);
            }
            // Both conditions must hold. The null check guards the call to pattern() on the
            // configured regex.
            if (!isVersionUnderSevenFileAligning() && RegexContainer.getRegex() != null) {
                difinition = difinition.replaceAll(RegexContainer.getRegex().pattern(), StringUtils.EMPTY);
            }
        } else {
            difinition = StringUtils.EMPTY;
        }

        return difinition;
    }
}
