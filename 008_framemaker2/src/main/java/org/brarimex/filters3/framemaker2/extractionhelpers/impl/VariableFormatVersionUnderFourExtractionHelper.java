package org.brarimex.filters3.framemaker2.extractionhelpers.impl;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.framemaker2.extractionhelpers.ExtractionHelper;

/**
 * Older variable format cleanup used for file-aligning versions under four: building blocks
 * ("&lt;...\&gt;") and hex character references are removed, as in the autonumber helper of
 * that version.
 */
public class VariableFormatVersionUnderFourExtractionHelper implements ExtractionHelper {

	private static ExtractionHelper _instance = null;

	/**
	 * Matches "<", then no backslash or ">", then "\>", as in "<$pagenum\>".
	 */
	private static final Pattern BUILDING_BLOCK_REGEX = Pattern.compile("<[^\\\\>]*\\\\>");

	private VariableFormatVersionUnderFourExtractionHelper() {}

	public static ExtractionHelper getInstance() {
		if (_instance == null) {
			_instance = new VariableFormatVersionUnderFourExtractionHelper();
		}

		return _instance;
	}

	@Override
	public String extractTextOnly(String difinition) {
		// A null or blank definition comes back empty; otherwise "Version <$curpagenum\>" is
		// reduced to "Version ".
		if (StringUtils.isNotBlank(difinition)) {
			difinition = BUILDING_BLOCK_REGEX.matcher(difinition).replaceAll(StringUtils.EMPTY);
			// The hex character pattern is shared with the autonumber helper.
			difinition = AutonumberFormattingVersionUnderFourExtractionHelper.HEX_CHAR_REFERENCE_REGEX
					.matcher(difinition).replaceAll(StringUtils.EMPTY);
		} else {
			difinition = StringUtils.EMPTY;
		}

		return difinition;
	}
}
