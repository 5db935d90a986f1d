/*
 * Strips markup from text content. First it runs a Matcher pass that deletes only those HTML
 * element matches HtmlElementHelper accepts as tags. After that, replaceAll removes entities,
 * building blocks and, when allowed, the pattern from RegexContainer. There are no hex
 * character-reference, character-format or escaped-character passes here. getInstance hands out
 * one lazily created instance.
 */
package org.brarimex.filters3.framemaker2.extractionhelpers.impl;

import static org.apache.commons.lang.StringUtils.EMPTY;
import static org.brarimex.filters3.framemaker2.FiltersVersionUtils.isVersionUnderSevenFileAligning;

import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.framemaker2.Constants;
import org.brarimex.filters3.framemaker2.HtmlElementHelper;
import org.brarimex.filters3.framemaker2.configuration.RegexContainer;
import org.brarimex.filters3.framemaker2.extractionhelpers.ExtractionHelper;

public class TextExtractionHelper implements ExtractionHelper {

	private static ExtractionHelper _instance = null;

	private TextExtractionHelper() {}

	public static ExtractionHelper getInstance() {
		if (_instance == null) {
			_instance = new TextExtractionHelper();
		}

		return _instance;
	}

	@Override
	public String extractTextOnly(String difinition) {
		// Blank or null input returns an empty string.
		if (StringUtils.isNotBlank(difinition)) {
            Matcher m = Constants.HTML_ELEMENT_PATTERN.matcher(difinition);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                // A match is deleted only if group 1 is a recognised tag. Rejected matches get no
                // appendReplacement, so the next append copies them through unchanged.
                if (HtmlElementHelper.isHtmlTag(m.group(1))) {
                    m.appendReplacement(sb, EMPTY);
                }
            }

            // appendTail adds everything after the last deleted match, including any kept matches.
            difinition = m.appendTail(sb).toString();
            difinition = difinition.replaceAll(Constants.HTML_ENTITY_PATTERN.pattern(), EMPTY);
            difinition = difinition.replaceAll(Constants.BUILDING_BLOCK_PATTERN.pattern(), EMPTY);
            // Requires a version of seven or later and a non-null regex from RegexContainer.
            if (!isVersionUnderSevenFileAligning() && RegexContainer.getRegex() != null) {
                difinition = difinition.replaceAll(RegexContainer.getRegex().pattern(), EMPTY);
            }
        } else {
            difinition = EMPTY;
        }

        return difinition;
    }
}
