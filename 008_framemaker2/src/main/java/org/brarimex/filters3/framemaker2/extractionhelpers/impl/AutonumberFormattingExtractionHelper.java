/*
 * Strips markup from an autonumber definition by running a fixed chain of removals, each a
 * String.replaceAll with an empty replacement. Six patterns from Constants are always applied,
 * beginning with the autonumber formatting pattern. Two more passes depend on version checks from
 * FiltersVersionUtils and on the pattern held by RegexContainer. One lazily created instance is
 * handed out by getInstance.
 */
package org.brarimex.filters3.framemaker2.extractionhelpers.impl;

import static org.brarimex.filters3.framemaker2.FiltersVersionUtils.isVersionUnderSevenFileAligning;
import static org.brarimex.filters3.framemaker2.FiltersVersionUtils.isVersionUnderSixFileAligning;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.framemaker2.Constants;
import org.brarimex.filters3.framemaker2.configuration.RegexContainer;
import org.brarimex.filters3.framemaker2.extractionhelpers.ExtractionHelper;

public class AutonumberFormattingExtractionHelper implements ExtractionHelper {

    private static ExtractionHelper _instance = null;

    private AutonumberFormattingExtractionHelper() {}

    public static ExtractionHelper getInstance() {
        if (_instance == null) {
            _instance = new AutonumberFormattingExtractionHelper();
        }

        return _instance;
    }

    @Override
    public String extractTextOnly(String difinition) {
        // Null, empty or whitespace-only input gives an empty string, so callers never receive
        // null from this helper.
        if (StringUtils.isNotBlank(difinition)) {
            // replaceAll is given only the pattern text, so each pass compiles a new regex, and
            // flags passed when the Constants pattern was compiled do not carry over. Each pass
            // works on the output of the one before it.
            difinition = difinition.replaceAll(Constants.AUTONUMBER_FORMATTING_PATTERN.pattern(), StringUtils.EMPTY);
            difinition = difinition.replaceAll(Constants.HTML_ELEMENT_PATTERN.pattern(), StringUtils.EMPTY);
            difinition = difinition.replaceAll(Constants.HTML_ENTITY_PATTERN.pattern(), StringUtils.EMPTY);
            difinition = difinition.replaceAll(Constants.HEX_CHAR_REFERENCE_PATTERN.pattern(), StringUtils.EMPTY);
            difinition = difinition.replaceAll(Constants.BUILDING_BLOCK_PATTERN.pattern(), StringUtils.EMPTY);
            difinition = difinition.replaceAll(Constants.CHARACTER_FORMAT_PATTERN.pattern(), StringUtils.EMPTY);
            // Escaped characters are removed only when isVersionUnderSixFileAligning returns
            // false.
            if (!isVersionUnderSixFileAligning()) {
                difinition = difinition.replaceAll(Constants.ESCAPED_CHARACTERS_PATTERN.pattern(), StringUtils.EMPTY);
            }
            // The configured regex applies only when isVersionUnderSevenFileAligning is false and
            // RegexContainer holds one. The null check keeps getRegex().pattern() from throwing.
            if (!isVersionUnderSevenFileAligning() && RegexContainer.getRegex() != null) {
                difinition = difinition.replaceAll(RegexContainer.getRegex().pattern(), StringUtils.EMPTY);
            }
        } else {
            difinition = StringUtils.EMPTY;
        }

        return difinition;
    }
}
