package org.brarimex.filters3.framemaker2.extractionhelpers.impl;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.framemaker2.extractionhelpers.ExtractionHelper;

/**
 * Older cross-reference format cleanup used for file-aligning versions under four: building blocks
 * ("&lt;...\&gt;") and hex character references are removed, as in the autonumber helper of
 * that version.
 */
public class CrossReferenceFormatVersionUnderFourExtractionHelper implements ExtractionHelper {

	private static ExtractionHelper _instance = null;

	/**
	 * A building block runs from "<" to the first "\>", with no backslash or ">" inside.
	 */
	private static final Pattern BUILDING_BLOCK_REGEX = Pattern.compile("<[^\\\\>]*\\\\>");

	private CrossReferenceFormatVersionUnderFourExtractionHelper() {}

	public static ExtractionHelper getInstance() {
		if (_instance == null) {
			_instance = new CrossReferenceFormatVersionUnderFourExtractionHelper();
		}

		return _instance;
	}

	@Override
	public String extractTextOnly(String difinition) {
		// Null or blank input gives an empty string; otherwise "see page <$pagenum\>" becomes "see
		// page ".
		if (StringUtils.isNotBlank(difinition)) {
			difinition = BUILDING_BLOCK_REGEX.matcher(difinition).replaceAll(StringUtils.EMPTY);
			// Hex references are removed after the building blocks, with the pattern of the
			// autonumber helper.
			difinition = AutonumberFormattingVersionUnderFourExtractionHelper.HEX_CHAR_REFERENCE_REGEX
					.matcher(difinition).replaceAll(StringUtils.EMPTY);
		} else {
			difinition = StringUtils.EMPTY;
		}

		return difinition;
	}
}
