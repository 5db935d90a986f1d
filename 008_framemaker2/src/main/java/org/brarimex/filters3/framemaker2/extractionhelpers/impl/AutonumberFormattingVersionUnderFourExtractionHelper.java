/*
 * Strips autonumber formatting for the under-four branch in two passes. Each pass scans with a
 * Matcher, deletes every match and copies the remaining text unchanged.
 */
package org.brarimex.filters3.framemaker2.extractionhelpers.impl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.framemaker2.extractionhelpers.ExtractionHelper;

public class AutonumberFormattingVersionUnderFourExtractionHelper implements ExtractionHelper {

	private static ExtractionHelper _instance = null;

    /**
     * Three alternatives: a printable character plus a colon at the very start, a "<" run without
     * backslash or ">" closed by backslash and ">", and a literal two backslashes followed by "t".
     */
    public static final Pattern AUTONUMBER_FORMATTING_REGEX =
        Pattern.compile("^(\\p{Print}:)|(<[^\\\\>]*\\\\>)|(\\\\\\\\t)");

    /**
     * Matches a backslash, "x", exactly two decimal digits and one space, so "\x20 " is removed.
     */
    public static final Pattern HEX_CHAR_REFERENCE_REGEX = Pattern.compile("\\\\x\\d{2} ");

    private AutonumberFormattingVersionUnderFourExtractionHelper() {}

	public static ExtractionHelper getInstance() {
		if (_instance == null) {
			_instance = new AutonumberFormattingVersionUnderFourExtractionHelper();
		}

		return _instance;
	}

	@Override
	public String extractTextOnly(String difinition) {
		if (StringUtils.isNotBlank(difinition)) {
			Matcher m = AUTONUMBER_FORMATTING_REGEX.matcher(difinition);
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				m.appendReplacement(sb, StringUtils.EMPTY);
			}
			// appendTail copies the text after the last match. Without it that remainder would be
			// lost.
			m.appendTail(sb);

			// The second pass reads the output of the first, so its matches are found after the
			// formatting has been removed.
			m = HEX_CHAR_REFERENCE_REGEX.matcher(sb.toString());
			sb = new StringBuffer();
			while (m.find()) {
				m.appendReplacement(sb, StringUtils.EMPTY);
			}
			m.appendTail(sb);

			difinition = sb.toString();
		} else {
			difinition = StringUtils.EMPTY;
		}

		return difinition;
	}
}
