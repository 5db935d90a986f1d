/*
 * Shared constants for the Excel filter: list separators, sheet-name and validation-message
 * limits, control characters used as separators, and XML entity strings.
 */
package org.brarimex.filters3.msoffice.excel;

import com.aspose.words.ControlChar;

import java.util.Collections;
import java.util.List;

import org.brarimex.filters3.msoffice.excel.config.CustomAttribute;

public class ExcelConstants {

    public static final int NEGATIVE_INDEX = -1;

    public static final String COMMA = ",";

    /**
     * Backslash followed by a comma, two characters in all.
     */
    public static final String ESCAPED_COMMA = "\\,";

    public static final String ALL_SHEETS_MARK = "*";

    public static final int SHEETNAME_MAXIMUM_LENGTH = 31;

    protected static final String SOFT_RETURN = ControlChar.LINE_FEED;

    protected static final char NULL_CHAR = '\0';

    public static final int VALIDATION_INPUTMESSAGE_MAXIMUM_LENGTH = 255;

    public static final int VALIDATION_ERRORMESSAGE_MAXIMUM_LENGTH = 225;

    public static final String EQUAL_SIGN = "=";

    public static final char[] INVALID_SHEETNAME_WORD_SEPARATORS =
        new char[] {' ', '$', '!', '"', '\''};

    /**
     * Collections.emptyList is immutable, so adding to this list throws
     * UnsupportedOperationException.
     */
    public static final List<CustomAttribute> EMPTY_CUSTOM_ATTR_LIST = Collections.emptyList();

    /**
     * U+001C and U+001D lie below 0x20, so XliffUtils.removeInvalidCharacters would drop them from
     * any text it filters.
     */
    public static final String SEGMENT_SEPARATOR_FOR_PREVIEW = "\u001c";

    public static final String HIDDEN_SEGMENT_SEPARATOR_FOR_PREVIEW = "\u001d";

    public static final String AMPERSAND_SIGN = "&";

    public static final String AMPERSAND_CHARACTER_REFERENCE = "&amp;";

    public static final String LESS_THAN_CHARACTER_REFERENCE = "&lt;";

    public static final String GREATER_THAN_CHARACTER_REFERENCE = "&gt;";

}
